/*
 * Stand-in for the yzq zxinglibrary (com.yzq.zxinglibrary), not served by any registry; written from
 * the app's calls. The answer of DecodeImgThread.
 */
package com.yzq.zxinglibrary.decode;

import com.google.zxing.Result;

public interface DecodeImgCallback {
    void onImageDecodeSuccess(Result result);

    void onImageDecodeFailed();
}
