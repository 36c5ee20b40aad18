package backend

import com.google.firebase.encoders.DataEncoder

/** How the backend sends: the read timeout and the encoder of the request body. */
class BackendRequest(val readTimeout: Int, val encoder: DataEncoder)
