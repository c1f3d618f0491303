package com.weltaria.common.ct;

import com.weltaria.common.UserApp;

public class CtUrlHelper {

    /**
     * Resource id by type and name in the app's package, 0 when there is none.
     */
    public static int getIdByName(String type, String name) {
        UserApp app = UserApp.curApp();
        // type is a resource type such as "drawable" or "string". name has no file extension.
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }
}
