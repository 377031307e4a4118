/*
 * Base callback with empty success, failure and raw-JSON hooks, so subclasses override only what
 * they need.
 */
package com.midevia.magicBox.http;

public abstract class GetDataListener<T> {

    public void onSuccess(String msg, Object bean)
    {

    }

    public void onFailure(Throwable e, String errorNo)
    {

    }

    public void onSuccessReturnJson(String jsonData){

    }

}
