package app.main.lib.util;

/**
 * ダウンロードサービスを使う画面処理の基底クラス
 */
public abstract class ServiceDownloadBase {

}
