// Stand-in for the ValsaFen player SDK, which cannot be had here: only the members this project calls.
package com.valsafen.android.api.error

enum class ErrorCode { MANIFEST_LOAD_ERROR }

class ValsaFenException(val code: ErrorCode, message: String) : Exception(message)
