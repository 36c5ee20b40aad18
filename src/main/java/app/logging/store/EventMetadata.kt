/*
 * A name and value pair of metadata for a stored event.
 */
package app.logging.store

class EventMetadata(val name: String, val value: String)
