package app.jaltevo.apkinstaller

class ApkUpdateFileProvider : androidx.core.content.b_2()
