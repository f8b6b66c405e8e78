/*
 * Wraps the list of tag descriptions found under the results key.
 */
package k.docker.api

class HubImageDesc(val results: List<HubTagDesc>)
