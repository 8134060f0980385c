/*
 * Serializable holder for an API app result: a status block, app id, latest and required version
 * strings, and min and max durations.
 */
package jp.co.seldevex.printrush.webapi.model;

import java.io.Serializable;

public class AppModel implements Serializable {
    private static final long serialVersionUID = 1L;

    public BaseApiResultModel status;

    public String app_id;

    public String latest_version;

    public String required_version;

    public int moviephoto_min_duration;

    public int moviephoto_max_duration;
}
