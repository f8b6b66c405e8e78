#!/usr/bin/env bash
# Readies a Docker daemon for k.docker's tests and example on a bare Debian machine, as root; it may run again.
# The daemon answers on unix:///var/run/docker.sock and on https://127.0.0.1:2376 (TLS files in $K/tls),
# is a swarm manager, and has the base image k-base:1, also pushed to the registry 127.0.0.1:5000 (login k, k-secret).
# An sshd on 127.0.0.1:2222 takes the key $K/ssh/id_ed25519.
set -euo pipefail
K=${K_DOCKER_HOME:-/etc/k.docker}
log=/var/log/k.docker
mkdir -p "$K/tls" "$K/ssh" "$K/registry" "$log"

missing=""
for package in docker.io docker-registry apache2-utils busybox-static openssh-server openssl; do
  dpkg -s "$package" >/dev/null 2>&1 || missing="$missing $package"
done
if [ -n "$missing" ]; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q $missing
fi

answers() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

# A CA, the daemon's certificate for 127.0.0.1 and localhost, and a client's (Docker's names: ca.pem, cert.pem, key.pem)
cd "$K/tls"
if [ ! -f key.pem ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=k.docker-ca -keyout ca-key.pem -out ca.pem 2>/dev/null
  openssl req -newkey rsa:2048 -nodes -subj /CN=localhost -keyout server-key.pem -out server.csr 2>/dev/null
  printf 'subjectAltName=IP:127.0.0.1,DNS:localhost\nextendedKeyUsage=serverAuth\n' > server.ext
  openssl x509 -req -in server.csr -CA ca.pem -CAkey ca-key.pem -CAcreateserial -days 3650 -extfile server.ext -out server-cert.pem 2>/dev/null
  openssl req -newkey rsa:2048 -nodes -subj /CN=client -keyout key.pem -out client.csr 2>/dev/null
  printf 'extendedKeyUsage=clientAuth\n' > client.ext
  openssl x509 -req -in client.csr -CA ca.pem -CAkey ca-key.pem -CAcreateserial -days 3650 -extfile client.ext -out cert.pem 2>/dev/null
fi

if ! docker version >/dev/null 2>&1; then
  dockerd -H unix:///var/run/docker.sock -H tcp://127.0.0.1:2376 --tlsverify --tlscacert "$K/tls/ca.pem" \
    --tlscert "$K/tls/server-cert.pem" --tlskey "$K/tls/server-key.pem" > "$log/dockerd.log" 2>&1 &
  for _ in $(seq 60); do docker version >/dev/null 2>&1 && break; sleep 1; done
fi
[ "$(docker info --format '{{.Swarm.LocalNodeState}}')" = active ] || docker swarm init --advertise-addr 127.0.0.1 >/dev/null

# A registry that asks for a login
[ -f "$K/registry/htpasswd" ] || htpasswd -Bbc "$K/registry/htpasswd" k k-secret 2>/dev/null
cat > "$K/registry/config.yml" <<CONFIG
version: 0.1
storage:
  filesystem:
    rootdirectory: $K/registry/data
http:
  addr: 127.0.0.1:5000
auth:
  htpasswd:
    realm: k.docker
    path: $K/registry/htpasswd
CONFIG
if ! answers 5000; then
  docker-registry serve "$K/registry/config.yml" > "$log/registry.log" 2>&1 &
  for _ in $(seq 30); do answers 5000 && break; sleep 1; done
fi

# The base image: busybox and its applets, running until it is stopped
if ! docker image inspect k-base:1 >/dev/null 2>&1; then
  root=$(mktemp -d)
  mkdir -p "$root/bin" "$root/tmp"
  cp /bin/busybox "$root/bin/"
  for applet in $(/bin/busybox --list | grep -vx busybox); do ln -sf busybox "$root/bin/$applet"; done
  tar -C "$root" -c . | docker import --change 'CMD ["sh", "-c", "trap exit TERM; while true; do sleep 1; done"]' - k-base:1 >/dev/null
  rm -rf "$root"
fi
echo k-secret | docker login -u k --password-stdin 127.0.0.1:5000 >/dev/null
docker tag k-base:1 127.0.0.1:5000/k-base:1
docker push -q 127.0.0.1:5000/k-base:1 >/dev/null
docker logout 127.0.0.1:5000 >/dev/null

# An sshd that takes a key of its own
[ -f "$K/ssh/id_ed25519" ] || ssh-keygen -q -t ed25519 -N '' -f "$K/ssh/id_ed25519"
mkdir -p /root/.ssh /run/sshd
grep -qF "$(cat "$K/ssh/id_ed25519.pub")" /root/.ssh/authorized_keys 2>/dev/null || cat "$K/ssh/id_ed25519.pub" >> /root/.ssh/authorized_keys
chmod 600 /root/.ssh/authorized_keys
ssh-keygen -A >/dev/null
answers 2222 || /usr/sbin/sshd -p 2222 -o ListenAddress=127.0.0.1
for _ in $(seq 10); do answers 2222 && break; sleep 1; done
ssh-keygen -F '[127.0.0.1]:2222' >/dev/null 2>&1 || ssh-keyscan -p 2222 127.0.0.1 2>/dev/null >> /root/.ssh/known_hosts
echo "Docker daemon ready"
