/*
 * Shows a camera preview on a SurfaceView sized to keep the preview's aspect ratio, and places an
 * OverlayView on top of it. The first surfaceChanged configures the camera: it sets the YV12
 * format and picks a preview size with chooseBestPreviewSize. It then sizes and centres this view
 * and the overlay to that ratio, and stores the preview size. Later calls only reattach the
 * surface and restart the preview. The swapped flag, set by chooseBestPreviewSize and read in
 * surfaceChanged, records when a landscape camera size was turned to fit a portrait surface.
 * surfaceDestroyed stops and releases the camera, after which this view holds none.
 */
package app.pdfexport;

import com.evvonix.scanwritr.R;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import com.evvonix.scanwritr.AppUtils;

import java.util.Iterator;
import java.util.List;


public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback
{
    public Context context = null;
    public SurfaceHolder holder = null;
    public Camera camera = null;
    public int previewWidth = 0;
    public int previewHeight = 0;
    /**
     * True after the first surfaceChanged has set the camera parameters, so the size and layout
     * are chosen only once per instance.
     */
    public Boolean configured = Boolean.FALSE;
    public Boolean swapped = Boolean.FALSE;
    /**
     * Buffer handed back to the camera for buffered preview callbacks; it is reused while its size
     * stays right.
     */
    public byte[] previewBuffer = null;
    public OverlayView overlay = null;

    /**
     * Queues previewBuffer with the camera only when the preview format is YV12 and a preview size
     * has been stored. The byte count is width × height × bits per pixel / 8. For a 1440×1080
     * preview at YV12's 12 bits, that is 1440 × 1080 × 12 / 8 = 2,332,800 bytes.
     */
    public
    void addPreviewBuffer()
    {
        try
        {
            if( camera != null )
            {
                Camera.Parameters params = camera.getParameters();
                int format = params.getPreviewFormat();
                if( format == ImageFormat.YV12 )
                {
                    int bpp = ImageFormat.getBitsPerPixel( format );
                    int byteCount = getPreviewWidth() * getPreviewHeight() * bpp / 8;

                    if( byteCount >= 1 )
                    {
                        // A new array is allocated only when the required size changed, so
                        // repeated calls reuse one array.
                        if( previewBuffer == null )
                        { previewBuffer = new byte[ byteCount ]; }
                        else if( previewBuffer.length != byteCount )
                        { previewBuffer = new byte[ byteCount ]; }

                        camera.addCallbackBuffer( previewBuffer );
                    }
                }
            }
        }
        catch( Throwable t )
        { AppUtils.logException( t ); }
    }

    public
    boolean isSwapped()
    { return swapped; }

    /**
     * Chooses the supported preview size whose aspect ratio is closest to the picture size's,
     * among sizes that fit the requested bounds, and breaks exact-ratio ties by the larger area.
     * If no size fits, the first supported size is used. For a portrait surface, a chosen
     * landscape size is turned to portrait by swapping width and height on the returned
     * Camera.Size itself, and swapped records this. The method returns null if the search throws.
     */
    public final
    Camera.Size chooseBestPreviewSize( int desiredWidth, int desiredHeight, Camera.Parameters cameraParams )
    {
        Camera.Size picSize = cameraParams.getPictureSize();
        float picAspectRatio = (float)picSize.width / picSize.height;

        try
        {
            Camera.Size optSize = null;
            float optAspectRatio = 0;
            float cmpAspectRatio = 0;
            boolean optFits = false;

            List<Camera.Size> prvList = cameraParams.getSupportedPreviewSizes();
            for( Iterator<Camera.Size> cit = prvList.iterator(); cit.hasNext(); )
            {
                Camera.Size curSize = cit.next();
                int curWidth = curSize.width;
                int curHeight = curSize.height;

                // landscape sizes are compared against the swapped bounds of a portrait surface
                int maxWidth;
                int maxHeight;
                if( curWidth > curHeight && desiredWidth < desiredHeight )
                {
                    maxWidth = desiredHeight;
                    maxHeight = desiredWidth;
                }
                else
                {
                    maxWidth = desiredWidth;
                    maxHeight = desiredHeight;
                }

                cmpAspectRatio = (float)curWidth / (float)curHeight;

                // The first listed size is the fallback, kept only when no size fits the bounds.
                if( optSize == null )
                {
                    optSize = curSize;
                    optAspectRatio = (float)optSize.width / (float)optSize.height;
                }

                // Example: a 1080×1920 surface, a 4:3 picture, and sizes 1920×1080, 1440×1080 and
                // 640×480. 1920×1080 fits the swapped bounds of 1920×1080 and becomes the first
                // fit. 1440×1080 replaces it with a ratio difference of 0 against 0.44. 640×480
                // has the same ratio but a smaller area, so 1440×1080 stays and is returned as
                // 1080×1440.
                if( curWidth <= maxWidth && curHeight <= maxHeight )
                {
                    if( !optFits || ( Math.abs( cmpAspectRatio - picAspectRatio )
                            < Math.abs( optAspectRatio - picAspectRatio ) )
                            || ( cmpAspectRatio == picAspectRatio
                            && ( curWidth * curHeight ) > ( optSize.width * optSize.height ) ) )
                    {
                        optSize = curSize;
                        optAspectRatio = cmpAspectRatio;
                        optFits = true;
                    }
                }
            }

            if( optSize.width > optSize.height && desiredWidth < desiredHeight )
            {
                int width = optSize.width;
                optSize.width = optSize.height;
                optSize.height = width;

                swapped = Boolean.TRUE;
            }
            else
            { swapped = Boolean.FALSE; }

            return optSize;
        }
        catch( Throwable t )
        {
            AppUtils.logException( t );
            return null;
        }
    }

    public CameraPreview( Context context, Camera camera )
    {
        super( context );
        this.camera = camera;
        this.context = context;

        holder = getHolder();
        holder.addCallback( this );
        holder.setType( SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS );
    }

    public
    int getPreviewHeight()
    { return previewHeight; }

    public
    int getPreviewWidth()
    { return previewWidth; }

    @Override
    public
    void surfaceChanged( SurfaceHolder surfaceHolder, int format, int width, int height )
    {
        try
        {
            camera.setPreviewDisplay( surfaceHolder );

            if( !configured )
            {
                Camera.Parameters parameters = camera.getParameters();
                parameters.setPreviewFormat( ImageFormat.YV12 );
                RelativeLayout.LayoutParams layout;

                Camera.Size optimalSize = chooseBestPreviewSize( width, height, parameters );
                // The preview fills the surface width and takes the matching height. If that
                // height exceeds the surface, it fills the height instead. A 1080×1920 surface
                // with a 1080×1440 size gives a 1080×1440 layout.
                double layoutWidth = width;
                double layoutHeight = (double)width / optimalSize.width * optimalSize.height;

                // fit the preview's aspect ratio inside the surface
                if( layoutHeight > height )
                {
                    layoutWidth = (double)height / optimalSize.height * optimalSize.width;
                    layoutHeight = height;
                }

                // The layout is changed only when the fitted size differs from the surface or the
                // overlay is still missing. The overlay takes the same centred params, so it
                // covers exactly the preview.
                if( width != layoutWidth || height != layoutHeight || overlay == null )
                {
                    layout = (RelativeLayout.LayoutParams)getLayoutParams();
                    layout.width = (int)( layoutWidth );
                    layout.height = (int)layoutHeight;
                    layout.addRule( RelativeLayout.CENTER_IN_PARENT );

                    setLayoutParams( layout );

                    if( overlay == null )
                    {
                        overlay = new OverlayView( context );
                        overlay.setLayoutParams( layout );

                        // The overlay goes in at child index 1 of the cameraPreview container,
                        // above the child at index 0.
                        View pv = ( (Activity)context ).findViewById( R.id.cameraPreview );

                        ( (RelativeLayout)pv ).addView( overlay, 1 );
                    }
                    else
                    { overlay.setLayoutParams( layout ); }
                }

                // The camera takes its preview size in its own landscape order, so a swapped size
                // is set back as height × width. previewWidth and previewHeight follow that order,
                // giving 1440×1080 in the example above.
                if( swapped )
                {
                    parameters.setPreviewSize( optimalSize.height, optimalSize.width );
                    previewWidth = optimalSize.height;
                    previewHeight = optimalSize.width;
                }
                else
                {
                    parameters.setPreviewSize( optimalSize.width, optimalSize.height );
                    previewWidth = optimalSize.width;
                    previewHeight = optimalSize.height;
                }

                camera.setParameters( parameters );
                configured = Boolean.TRUE;
            }

            // Restarted on every surfaceChanged, after the display surface has been attached.
            camera.startPreview();
        }
        catch( Throwable t )
        { AppUtils.logException( t ); }
    }

    @Override
    public
    void surfaceCreated( SurfaceHolder surfaceHolder )
    {
    }

    @Override
    public
    void surfaceDestroyed( SurfaceHolder holder )
    {
        try
        {
            // Callbacks are cleared before stopPreview and release, so no frame is delivered to a
            // released camera. Exceptions during teardown are ignored.
            if( camera != null )
            {
                Log.i( "------------------", "[surfaceDestroyed] stopPreview" );
                camera.setPreviewCallback( null );
                camera.setPreviewCallbackWithBuffer( null );
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        }
        catch( Exception e )
        {}
    }
}
