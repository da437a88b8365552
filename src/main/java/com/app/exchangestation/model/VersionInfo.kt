package com.app.exchangestation.model

/**
 * 版本更新信息；每个字段都有默认值，所以有无参构造方法
 */
data class VersionInfo(
    var code: Int = 0, //版本号
    var version: String = "", //版本名称
    var detail: String = "", //更新说明
    var appInstallationFileUrl: String = "" //安装包地址
)
