package com.weltaria.common.net;

interface DonwLoadListener {
    void downLoadSuccess(String str);

    void downLoadFail(String str);
}
