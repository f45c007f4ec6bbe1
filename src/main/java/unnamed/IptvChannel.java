package unnamed;

/**
 * id is the channel's own key, separate from the table's autoincrement _id.
 */
public class IptvChannel {

    // 频道ID
    public long id;
    // 频道名
    public String name;
    // 频道的播放地址
    public String url;
}
