package com.dorvalio.daddybusted

import com.journeyapps.barcodescanner.CaptureActivity

/** The zxing scanner screen; the manifest locks it to portrait. */
class CaptureActivityPortrait : CaptureActivity()
