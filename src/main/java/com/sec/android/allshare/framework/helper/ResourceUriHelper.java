/*
 * Takes the resource URLs of a content item and strips each one up to and including its second
 * ':'. This removes the scheme and host and keeps the port and path. The list holds only non-empty
 * results, and an empty list is returned as null.
 */
package com.sec.android.allshare.framework.helper;

import com.sec.android.allshare.stack.dlna.content.ContentItem;
import com.sec.android.allshare.stack.dlna.content.ContentResource;

import java.util.ArrayList;
import java.util.List;

public class ResourceUriHelper {

    public static  ArrayList<String> getResourceUriListWithoutDeviceIP(ContentItem contnetItem) {
        if (contnetItem == null) {
            return null;
        }

        ArrayList<String> resourceUriList = new ArrayList<String>();
        List<ContentResource> resourceList = contnetItem.getResourceList();
        // Null entries are skipped. A URL that strips to null or to an empty string is dropped
        // instead of being added.
        for (ContentResource contentResource : resourceList) {
            if (contentResource != null) {
                String resourceUri = contentResource.getResourceUrl();
                resourceUri = getResourceUriWithoutDeviceIP(resourceUri);
                if (resourceUri != null && !resourceUri.isEmpty()) {
                    resourceUriList.add(resourceUri);
                }
            }
        }

        // Callers get null, never an empty list, when no URL survives, so they must check for
        // null.
        if (resourceUriList.size() > 0) {
            return resourceUriList;
        } else {
            return null;
        }
    }

    /**
     * To remove device address information from the resource uri returns resource uri by removing the device address information.
     * 
     * @param fullUri - resource uri in the content item which includes the server ip address information.
     * @return resource uri without server ip information, or an empty string if the uri has fewer than three ':'-separated parts.
     */
    private static String getResourceUriWithoutDeviceIP(String fullUri) {

        if (fullUri == null)
            return null;

        StringBuilder resultUriBuider = new StringBuilder();
        try {

            String[] splittedItems = fullUri.split(":");

            if (splittedItems == null) {
                return "";
            }
            if (splittedItems.length < 3) {
                return "";
            }

            // Colons later in the path are put back by the join. split drops trailing empty
            // strings, so "a:b:c:" gives "c".
            for (int index = 2; index < (splittedItems.length); index++) {
                resultUriBuider.append(splittedItems[index]);
                resultUriBuider.append(":");
            }

            // Removes the one ':' appended after the last part.
            if (resultUriBuider.length() > 0) {
                resultUriBuider.deleteCharAt(resultUriBuider.length() - 1);
            }

        } catch (Exception ce) {
            return null;
        }
        return resultUriBuider.toString();
    }
}
