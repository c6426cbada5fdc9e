// Stand-in for the ValsaFen player SDK, which cannot be had here: only the members this project calls.
package com.valsafen.android.api.event.ads

enum class AdIntegrationKind { GOOGLE_DAI }
