/*
 * Shows a PDF one page at a time as a bitmap, with previous and next buttons, a jump-to-page
 * dialog and zoom from 100% to 300% in 50% steps. onCreate builds the views in code and queues
 * open on a single background thread. open gets a read-only descriptor (from a cache file named in
 * the intent, from the intent's data URI, or from a temporary copy when that URI cannot seek) and
 * creates the PdfRenderer. Renders and the final close run on that same thread, and their results
 * are posted back to the UI thread. A volatile ticket counter discards stale renders, and the
 * closed flag stops work after onDestroy.
 */
package com.renvador.nativeapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.system.OsConstants;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PdfActivity extends Activity {
    /**
     * PdfRenderer allows only one open page at a time, so opening, rendering and closing all run
     * in order on this one thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set by open on the worker thread and used only by later worker tasks.
     */
    private PdfRenderer renderer;
    /**
     * Non-null only when the content was copied; onDestroy deletes it.
     */
    private File temp;
    /**
     * The bitmap on screen. It is replaced and recycled only on the UI thread.
     */
    private Bitmap bitmap;
    private ImageView image;
    private ScrollView vertical;
    private HorizontalScrollView horizontal;
    private TextView status, pageLabel;
    private Button prev,next,plus,minus;
    /**
     * page is zero-based. total stays 0 until open succeeds, which keeps every navigation button
     * disabled. displayWidth is the target bitmap width in pixels at 100% zoom.
     */
    private int page = 0, total = 0, displayWidth;
    /**
     * Incremented by show on the UI thread; worker tasks compare their ticket against it to find
     * out whether a newer request has replaced them.
     */
    private volatile int request = 0;
    /**
     * The - and + buttons keep this between 1 and 3 in steps of 0.5.
     */
    private float zoom = 1f;
    /**
     * Checked by every posted callback before it touches a view.
     */
    private volatile boolean closed = false;

    /**
     * Example: at density 2.75, dp(44) = round(121.0) = 121 pixels.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private TextView text(String value, int size, int color) { TextView t = new TextView(this); t.setText(value); t.setTextSize(size); t.setTextColor(color); return t; }
    private Button button(String label, Runnable action) { Button b = new Button(this); b.setText(label); b.setAllCaps(false); b.setTextSize(13); b.setMinHeight(dp(44)); b.setOnClickListener(v -> action.run()); return b; }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // A restored page can be beyond the page count; open clamps it once total is known.
        if (saved != null) { page = saved.getInt("page"); zoom = saved.getFloat("zoom", 1f); }
        getWindow().setStatusBarColor(0xff1c5744); getWindow().setNavigationBarColor(0xff1c5744);
        getWindow().getDecorView().setSystemUiVisibility(0);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xffe1e5e0); setContentView(root);
        // Pads the root by the system bar insets, plus display cutouts on API 30 and later, so
        // content stays clear of the bars. The insets are returned unconsumed.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) { Insets inset = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()); v.setPadding(inset.left, inset.top, inset.right, inset.bottom); }
            else v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        LinearLayout header = new LinearLayout(this); header.setOrientation(LinearLayout.HORIZONTAL); header.setGravity(Gravity.CENTER_VERTICAL); header.setPadding(dp(8),dp(4),dp(8),dp(4)); header.setBackgroundColor(0xff1c5744); header.addView(button("Back", () -> finish()));
        LinearLayout titles = new LinearLayout(this); titles.setOrientation(LinearLayout.VERTICAL); titles.setPadding(dp(8),0,0,0);
        TextView title = text(getIntent().getStringExtra("title")!=null?getIntent().getStringExtra("title"):"PDF reader",16,0xffffffff); title.setMaxLines(2); title.setTypeface(null,Typeface.BOLD); titles.addView(title); pageLabel=text("PDF viewer",12,0xffe3eee4); titles.addView(pageLabel); header.addView(titles,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1)); root.addView(header,new LinearLayout.LayoutParams(-1,-2));
        // This does not save anything itself: it returns the resource extra to the caller with
        // RESULT_OK and then finishes.
        if (getIntent().hasExtra("resource")) root.addView(button("Save to Downloads", () -> { Intent result=new Intent(); result.putExtra("resource", getIntent().getStringExtra("resource")); setResult(RESULT_OK,result); finish(); }),new LinearLayout.LayoutParams(-1,dp(48)));
        status=text("Opening PDF...",14,0xff203a32); status.setGravity(Gravity.CENTER); status.setPadding(dp(10),dp(8),dp(10),dp(8)); root.addView(status,new LinearLayout.LayoutParams(-1,-2));
        // The image sits inside nested vertical and horizontal scroll views, so a zoomed page can
        // be panned both ways.
        vertical=new ScrollView(this); vertical.setFillViewport(true); horizontal=new HorizontalScrollView(this); horizontal.setFillViewport(true); image=new ImageView(this); image.setScaleType(ImageView.ScaleType.FIT_CENTER); image.setBackgroundColor(0xffffffff); image.setContentDescription("Rendered PDF page"); horizontal.addView(image,new FrameLayout.LayoutParams(-2,-2,1)); vertical.addView(horizontal,new FrameLayout.LayoutParams(-1,-2)); root.addView(vertical,new LinearLayout.LayoutParams(-1,0,1));
        // The zoom buttons change zoom and then re-render the current page. The closing
        // setControls call disables all four buttons because total is still 0.
        LinearLayout nav=new LinearLayout(this); nav.setGravity(Gravity.CENTER); nav.setPadding(dp(4),dp(5),dp(4),dp(5)); nav.setBackgroundColor(0xffffffff); prev=button("Prev",()->show(page-1)); minus=button("-",()->{zoom=Math.max(1f,zoom-.5f);show(page);}); Button goPage=button("Page",this::jump); plus=button("+",()->{zoom=Math.min(3f,zoom+.5f);show(page);}); next=button("Next",()->show(page+1)); for(Button b:new Button[]{prev,minus,goPage,plus,next}){ b.setMinWidth(0); nav.addView(b,new LinearLayout.LayoutParams(0,dp(48),1)); } root.addView(nav,new LinearLayout.LayoutParams(-1,-2)); setControls();
        // The render width is the screen width minus 12dp, but at least 200dp. For example, 1080
        // px at density 3 gives max(600, 1044) = 1044.
        displayWidth=Math.max(dp(200),getResources().getDisplayMetrics().widthPixels-dp(12)); worker.execute(this::open);
    }

    /**
     * A cacheFile extra takes priority over the data URI. Its canonical path, with links and ".."
     * resolved, must lie inside the app cache directory.
     */
    private ParcelFileDescriptor openDescriptor() throws Exception {
        String path=getIntent().getStringExtra("cacheFile");
        if(path!=null){ File f=new File(path); String cache=getCacheDir().getCanonicalPath(); if(!f.getCanonicalPath().startsWith(cache+File.separator)) throw new IOException("Invalid PDF path"); return ParcelFileDescriptor.open(f,ParcelFileDescriptor.MODE_READ_ONLY); }
        Uri uri=getIntent().getData(); if(uri==null) throw new IOException("No PDF selected"); ParcelFileDescriptor direct=getContentResolver().openFileDescriptor(uri,"r"); if(direct==null) throw new IOException("Cannot open PDF");
        // Seeking to 0 tests whether the descriptor can seek, which PdfRenderer requires. If it
        // fails, the descriptor is closed and the content is copied below.
        try { Os.lseek(direct.getFileDescriptor(),0,OsConstants.SEEK_SET); return direct; }
        catch(Exception exception){ direct.close(); }
        // The descriptor is not seekable, so copy the content into a temporary cache file.
        temp=File.createTempFile("local-pdf-",".pdf",getCacheDir()); long copied=0; try(InputStream in=getContentResolver().openInputStream(uri); OutputStream out=new FileOutputStream(temp)){ if(in==null)throw new IOException("Cannot read PDF"); byte[] buffer=new byte[65536]; int read; while((read=in.read(buffer))!=-1){ copied+=read; if(copied>LibraryApi.MAX_PDF) throw new IOException("PDF too large to copy for viewing"); out.write(buffer,0,read);} } return ParcelFileDescriptor.open(temp,ParcelFileDescriptor.MODE_READ_ONLY);
    }
    // Once the renderer has been created it owns the descriptor, so it is only closed here if construction failed.
    private void open(){ ParcelFileDescriptor fd=null; try{ fd=openDescriptor(); renderer=new PdfRenderer(fd); fd=null; total=renderer.getPageCount(); if(total==0)throw new IOException("Empty PDF"); runOnUiThread(()->{ if(!closed)show(Math.max(0,Math.min(page,total-1))); }); }catch(Exception e){ try{if(fd!=null)fd.close();}catch(Exception ignored){} error(e); } }
    /**
     * Shows the failure in the status line on the UI thread; the extra detail line is empty when
     * the exception has no message.
     */
    private void error(Exception e){ runOnUiThread(()->{ if(!closed){ status.setVisibility(View.VISIBLE); status.setText("Unable to open PDF. The file may be damaged or password-protected.\n"+(e.getMessage()==null?"":e.getMessage())); } }); }
    /**
     * Prev is off on the first page, Next on the last, minus at 100% and plus at 300%.
     */
    private void setControls(){ prev.setEnabled(total>0&&page>0); next.setEnabled(total>0&&page<total-1); minus.setEnabled(total>0&&zoom>1f); plus.setEnabled(total>0&&zoom<3f); }
    /**
     * The index is checked on the UI thread, which also takes a ticket and a zoom snapshot. Height
     * follows the page's aspect ratio, and one scale (never above 1) keeps width at most 4096,
     * height at most 5500 and pixels at most 14 million. Example: width 3132 on a page twice as
     * tall as wide gives height 6264; the pixel cap wins at about 0.845, giving 2645x5291. The
     * white erase gives a blank background under the page. A stale result is recycled; otherwise
     * the old bitmap is recycled after the swap. Any failure, including running out of memory,
     * recycles the partial bitmap.
     */
    private void show(int index){ if(closed||total<1||index<0||index>=total)return; page=index; final int ticket=++request; final float zoomNow=zoom; setControls(); pageLabel.setText("Page "+(index+1)+" of "+total+"  ·  "+Math.round(zoomNow*100)+"%"); status.setVisibility(View.VISIBLE); status.setText("Rendering page "+(index+1)+"..."); worker.execute(()->{ if(closed||ticket!=request)return; Bitmap next=null; try(PdfRenderer.Page pdf=renderer.openPage(index)){ int width=Math.max(1,Math.round(displayWidth*zoomNow)); int height=Math.max(1,Math.round(width*((float)pdf.getHeight()/pdf.getWidth()))); double scale=Math.min(1.0,Math.min(4096.0/width,Math.min(5500.0/height,Math.sqrt(14_000_000.0/((double)width*height))))); next=Bitmap.createBitmap(Math.max(1,(int)(width*scale)),Math.max(1,(int)(height*scale)),Bitmap.Config.ARGB_8888); next.eraseColor(Color.WHITE); pdf.render(next,null,null,PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY); Bitmap ready=next; runOnUiThread(()->{ if(closed||ticket!=request){ready.recycle();return;} Bitmap old=bitmap; bitmap=ready; image.setImageBitmap(ready); image.setLayoutParams(new FrameLayout.LayoutParams(ready.getWidth(),ready.getHeight(),1)); vertical.scrollTo(0,0); horizontal.scrollTo(0,0); status.setVisibility(View.GONE); if(old!=null)old.recycle(); }); }catch(Exception|OutOfMemoryError e){ if(next!=null)next.recycle(); error(new IOException("Cannot render this page",e)); } }); }
    /**
     * Empty or unparsable input is ignored, and out-of-range numbers are rejected by show.
     */
    private void jump(){ if(total<1)return; EditText input=new EditText(this); input.setInputType(InputType.TYPE_CLASS_NUMBER); input.setText(String.valueOf(page+1)); new AlertDialog.Builder(this).setTitle("Go to page (1-"+total+")").setView(input).setPositiveButton("Go",(dialog,w)->{try{show(Integer.parseInt(input.getText().toString())-1);}catch(Exception ignored){}}).setNegativeButton("Cancel",null).show(); }
    /**
     * Only page and zoom are kept; onCreate reads them back.
     */
    @Override protected void onSaveInstanceState(Bundle out){ out.putInt("page",page); out.putFloat("zoom",zoom); super.onSaveInstanceState(out); }
    /**
     * closed is set first so pending callbacks return early. Closing the renderer and deleting the
     * copy are queued behind any render already in progress. shutdown lets queued tasks finish but
     * accepts no new ones.
     */
    @Override protected void onDestroy(){ closed=true; image.setImageDrawable(null); if(bitmap!=null){bitmap.recycle();bitmap=null;} worker.execute(()->{ try{if(renderer!=null)renderer.close();}catch(Exception ignored){} if(temp!=null)temp.delete(); }); worker.shutdown(); super.onDestroy(); }
}
