package com.ralvonex.ballylive.feature.domain.model

/**
 * Ease Live IDs; valid only when every field is non-blank.
 */
data class IxleLorConfig(
    val accountId: String,
    val projectId: String,
    val staticProgramId: String,
    val env: String,
) {
    /**
     * Whitespace-only values count as missing, so a config of spaces alone is invalid.
     */
    fun isValid(): Boolean {
        return accountId.isNotBlank() &&
            projectId.isNotBlank() &&
            staticProgramId.isNotBlank() &&
            env.isNotBlank()
    }
}
