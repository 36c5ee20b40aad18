package transport

typealias TransportContext = app.logging.runtime.EventQuery
