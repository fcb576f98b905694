package com.syvetia.app;

import android.content.Intent;

interface ISyvetiaService {
    void dissmissNotification(in Intent intent, boolean isUserAction);
    void loginToSyvetia(boolean ignoreSession);
    void logoutToSyvetia();
}
