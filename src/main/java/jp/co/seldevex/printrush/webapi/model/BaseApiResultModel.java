/*
 * Serializable status block of an API result, holding an inquiry number, an integer status code
 * and a message as public fields.
 */
package jp.co.seldevex.printrush.webapi.model;

import java.io.Serializable;

public class BaseApiResultModel implements Serializable {
    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 1L;

    /**
     * 問い合わせ番号
     */
    public String inquery_number;

    /**
     * ステータスコード
     */
    public int code;

    /**
     * メッセージ
     */
    public String message;

}
