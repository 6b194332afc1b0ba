/*
 * Subclasses the AndroidX FileProvider unchanged, giving the app its own provider class.
 */
package app.jaltevo.apkinstaller

class ApkUpdateFileProvider : androidx.core.content.FileProvider()
