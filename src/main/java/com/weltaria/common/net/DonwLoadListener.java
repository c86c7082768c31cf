/*
 * Callback contract through which a download task reports its outcome as text.
 */
package com.weltaria.common.net;

interface DonwLoadListener {
    void downLoadSuccess(String message);

    void downLoadFail(String message);
}
