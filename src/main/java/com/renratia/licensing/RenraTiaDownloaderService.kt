package com.renratia.licensing

import com.google.android.vending.expansion.downloader.DownloaderService

/**
 * The app's service that downloads the APK expansion file.
 */
class RenraTiaDownloaderService : DownloaderService()
