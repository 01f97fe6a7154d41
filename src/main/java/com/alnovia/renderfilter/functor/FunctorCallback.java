package com.alnovia.renderfilter.functor;

import com.alnovia.renderfilter.annotation.RenderThread;

/**
 * 简要说明: functor回调接口
 * 在webview的RT线程中回调
 */
@RenderThread
public interface FunctorCallback {
    /**
     * 当Webview需要绘制GL纹理时, 提供DrawInfo, 此callback运行在GL线程
     * 需要调用{@link Functor#callDrawFunctor(Canvas)}才能触发上屏
     *
     * @param drawGlInfo context
     */
    void onDraw(DrawGlInfo drawGlInfo);

    /**
     * 当Webview需要执行同步(和ui线程同步数据, 如scrollX/Y)执行, 此callback运行在GL线程
     */
    void onSync();

    /**
     * 当Webview需要调用nativeDraw/Destroy等接口执行, 此callback运行在GL线程
     *
     * @param waitForCompletion 是否需要同步触发, true是同步回调, false是异步回调
     */
    void onInvoke(boolean waitForCompletion);

    /**
     * 当Webview对应的上下文销毁时候调用, 比如在session销毁的时候
     * 可释放对应上下文的一些缓存资源, 比如纹理和程序等
     * 有调用onDraw, 就有可能会调用此接口
     */
    void onContextDestroyed();
}
