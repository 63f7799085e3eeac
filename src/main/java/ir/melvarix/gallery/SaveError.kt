package ir.melvarix.gallery

/**
 * A failed save: [code] names the kind ("read", "network", "gone", "http", "write"), which the
 * module reports as `ERR_SAVE_<CODE>`.
 */
class SaveError(val code: String, message: String) : Exception(message)
