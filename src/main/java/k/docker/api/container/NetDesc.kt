/*
 * Empty marker used as the value in ExposedPorts, Networks and EndpointsConfig maps, so only keys
 * hold data.
 */
package k.docker.api.container

class NetDesc
