/*
 * Adapts a Runnable for DocValuesManager.runSync to submit; call runs it and returns a new
 * placeholder object.
 */
package cn.net.zalsaza.blockcache;

import java.util.concurrent.Callable;

class RunnableCallable implements Callable<Object> {

    final DocValuesManager man;
    final Runnable ru;
    RunnableCallable(DocValuesManager man,Runnable ru){
        this.man=man;
        this.ru=ru;
    }
    @Override
    public Object call() {
        ru.run();
        return new Object();
    }
}
