/*
 * Stand-in for the UPnP stack library's icon list (outside code that this project calls); written
 * from the project's call sites.
 */
package com.sec.android.allshare.stack.upnp.upnp;

import java.util.Vector;

public class IconList extends Vector<Icon> {
    private static final long serialVersionUID = 1L;

    public Icon getIcon(int index) {
        return get(index);
    }
}
