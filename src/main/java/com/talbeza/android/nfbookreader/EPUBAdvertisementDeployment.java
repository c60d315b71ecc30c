package com.talbeza.android.nfbookreader;

/**
 * EPUBのレイアウト別ファイル管理データ用(内部処理のみ)
 */
public class EPUBAdvertisementDeployment {

    /** 広告としての表示順 */
    public int order;

    /** ファイル名 */
    public String url;
}
