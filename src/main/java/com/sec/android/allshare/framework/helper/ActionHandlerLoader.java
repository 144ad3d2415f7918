/*
 * Reads the action_handlers XML resource and creates one handler for each ActionHandler element's
 * name attribute. The class name is the handler package prefix plus that name; the class is built
 * by reflection with the ServiceManager and then gets initActionHandler. Handlers are created in
 * document order. The first failure is logged and rethrown, so handlers listed after it are never
 * created.
 */
package com.sec.android.allshare.framework.helper;

import android.content.res.XmlResourceParser;

import com.sec.android.allshare.framework.R;
import com.sec.android.allshare.framework.ServiceManager;
import com.sec.android.allshare.framework.handler.IActionHandler;
import com.sec.android.allshare.stack.util.DLog;

import java.lang.reflect.Constructor;

import org.xmlpull.v1.XmlPullParser;

public class ActionHandlerLoader {
    private static final String TAG = "ActionHandlerLoader";

    public static void loadHandlers(ServiceManager p_service_manager) throws Exception {
        try (XmlResourceParser xml = p_service_manager.getResources().getXml(R.xml.action_handlers)) {

            // End tags also report the name ActionHandler, but getAttributeCount returns -1 for
            // anything but a start tag, so the attribute loop runs only on start tags.
            while (xml.next() != XmlPullParser.END_DOCUMENT) {
                String tag = xml.getName();

                if (tag != null) {
                    if (tag.equals("ActionHandler") == true) {
                        String handler_name = "";
                        String packageName = "com.sec.android.allshare.framework.handler.";
                        for (int i = 0; i < xml.getAttributeCount(); i++) {
                            String name = xml.getAttributeName(i);

                            if (name != null && name.equals("name") == true) {
                                handler_name = xml.getAttributeValue(i);
                                // Surrounding whitespace is trimmed so it does not reach
                                // Class.forName. A name such as
                                // upnpdevice.KiesAsyncActionHandler resolves to
                                // com.sec.android.allshare.framework.handler.upnpdevice.KiesAsyncActionHandler.
                                handler_name = handler_name.trim();

                                try {
                                    Class<?> ActionHandlerClass = Class.forName(packageName + handler_name);
                                    // getConstructor finds only a public constructor taking
                                    // exactly a ServiceManager. A class without one throws
                                    // NoSuchMethodException, which is logged and rethrown.
                                    Constructor<?> cons = ActionHandlerClass.getConstructor(ServiceManager.class);
                                    IActionHandler handler = (IActionHandler) cons.newInstance(p_service_manager);
                                    handler.initActionHandler();
                                } catch (Exception e) {
                                    DLog.w_service(TAG, "initActionHandler  Exception", e);
                                    throw e;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Errors from the inner block are logged a second time here before reaching the
            // caller.
            DLog.w_service(TAG, "loadHandlers Exception ", e);
            throw e;
        }
    }

}
