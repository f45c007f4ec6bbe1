/*
 * Holds one chosen settings screen; providers set type 0, 1 or 2 for dialog, protect or
 * background, and layoutId -1 means none.
 */
package unnamed;

import android.content.Intent;

public  class GuideItem {
    public int type;
    public int layoutId = -1;
    public int intentIndex;
    public Intent intent;
    public boolean autoStart = false;
    public String imageName;
    public String brand;

    public GuideItem(int type, String brand) {
        this.type = type;
        this.brand = brand;
    }
}
