package ru.sytario.common.data;

import androidx.annotation.Nullable;

import ru.sytario.smartService.utils.XMLTransport;

/**
 * Async GET of an absolute URL; the body or the status reaches the loader on the calling thread's looper.
 */
public class HTTPTransport {

    public void call(String url, @Nullable ResponseObject.LoaderAll loader) {
        XMLTransport.getInstance().api(url, loader);
    }
}
