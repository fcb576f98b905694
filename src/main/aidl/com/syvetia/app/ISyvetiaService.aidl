package com.syvetia.app;

import android.content.Intent;

interface ISyvetiaService {
    void dissmissNotification(in Intent intent, boolean isSwipeByUser);
    void loginToSyvetia(boolean safe);
    void logoutToSyvetia();
}
