/* Stand-in for JiaoZiVideoPlayer (cn.jzvd) 6.x, not the served 6.4.1: only the members the app calls.
 * JZDataSource: what one player plays. The app's changed copy of 6.4.0 took (Object, int); the int tells
 * what the Object is: 1 = a path or URL String, 2 = an android.content.res.AssetFileDescriptor. */
package cn.jzvd;

public class JZDataSource {

    /**
     * Holds one source; the library's class keeps a url map and a current index.
     */
    final Object url;
    final int type;

    public JZDataSource(Object url, int type) {
        this.url = url;
        this.type = type;
    }

    /** The one source this data source holds (a String or an AssetFileDescriptor), or null. */
    public Object getCurrentUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "JZDataSource{type=" + type + ", url=" + url + "}";
    }
}
