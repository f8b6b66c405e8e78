package k.docker

const val dockerHubHost = "hub.docker.com"
