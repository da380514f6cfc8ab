/*
 * A RecyclerView that lets go of its adapter when it is detached from the window; the constructors
 * only forward to RecyclerView.
 */
package id.norlavan.lagubalioffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView{
    public DetachingRecyclerView(Context context){
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow(){
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the current child views along with dropping the
        // adapter.
        swapAdapter(null, true);
    }
}
