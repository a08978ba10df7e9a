/*
 * Turns a sequence of touch points into a thick stroke stored as triangles in one float buffer,
 * and renders that buffer either with OpenGL ES through a shared shader program (draw) or through
 * native polygon calls (drawSegments). addPoint appends a quad per segment plus two joint
 * triangles toward the previous segment. Writers and readers synchronize on lock, and writers
 * leave the buffer position at 0 because glVertexAttribPointer reads from the current position.
 * initShaders must have built the static program in a current GL context before draw is used.
 */
package app.pdfexport;

import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.evvonix.crop.AbxNativeCPPWrapper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class StrokeRenderer {
	
	/**
	 * Program handle shared by every instance; 0 until initShaders succeeds, and createProgram
	 * also returns 0 on any compile or link failure.
	 */
	public static int program = 0;
	
	/**
	 * Float.MIN_VALUE marks that no point has been seen; the first addPoint only records its
	 * coordinates.
	 */
	public float lastX = Float.MIN_VALUE;
	public float lastY = Float.MIN_VALUE;
	/**
	 * Stroke thickness in the same units as the points; the constructor clamps it to at least 1.
	 */
	public float width;

	/**
	 * Incremented once per accepted point, including the first, so the number of stored quads is
	 * segmentCount - 1.
	 */
	public int segmentCount = 0;

	public int color = 0;
	
    /**
     * Direct, native-order buffer, as GL needs for a client-side attribute array. vertexCount
     * counts floats, not vertices: 3 floats per vertex.
     */
    public FloatBuffer vertexBuffer = null;
    public int bufferCapacity = 0;
    /**
     * Floats added per growth; one addPoint writes at most 36 floats.
     */
    public int growStep = 1000;
    public int vertexCount = 0;
    /**
     * Far-end corners quad[2] and quad[3] of the last written quad, used to build the joint
     * triangles to the next one.
     */
    public Vector2D prevLeft = null;
	public Vector2D prevRight = null;
    
	public StrokeRenderer(int width){
		this.width = Math.max(1, width);
	}
	
	public static void initShaders(){
		String vsCode =
				"uniform mat4 uMVPMatrix;" +
				"attribute vec4 vPosition;" +
				"void main() {" +
				"  gl_Position = uMVPMatrix * vPosition;" +
				"}";
		
		String fsCode =
				"precision mediump float;" +
				"uniform vec4 vColor;" +
				"void main() {" +
				"  gl_FragColor = vColor;" +
				"}";
		
		program = ShaderLoader.createProgram(vsCode, fsCode);
	}
	
	/**
	 * A point within 10 units of the previous one on both axes is dropped without updating
	 * lastX/lastY or segmentCount, so slow movement accumulates until it crosses that gap.
	 */
	public void addPoint(float x, float y){

		if(lastX != Float.MIN_VALUE && lastY != Float.MIN_VALUE) {

            synchronized (lock){ //synchronized so drawing doesn't read the buffer while it is written

                if (Math.abs(lastX - x) < 10 && Math.abs(lastY - y) < 10) {
                    return; //skip points too close to the previous one
                }

                Vector2D[] quad = computeQuad(lastX, lastY, x, y);

                // Grows when fewer than 37 free floats remain, enough for 18 joint floats plus 18
                // quad floats; an empty renderer (capacity 0) grows to 1000 floats before its
                // first segment.
                if (bufferCapacity <= vertexCount + (6 * 3 * 2)) {
                    growBuffer();
                }
                seekWritePosition();

                // joint triangles between the previous segment and this one
                if (prevLeft != null && prevRight != null) {
                    // Triangles (last point, new quad[0], previous quad[2]) and (last point, new
                    // quad[1], previous quad[3]) fill the wedge gaps at a bend.
                    vertexBuffer.put(lastX);
                    vertexBuffer.put(lastY);
                    vertexBuffer.put(0f);
                    vertexBuffer.put((float) quad[0].x);
                    vertexBuffer.put((float) quad[0].y);
                    vertexBuffer.put(0f);
                    vertexBuffer.put((float) prevLeft.x);
                    vertexBuffer.put((float) prevLeft.y);
                    vertexBuffer.put(0f);
                    vertexBuffer.put(lastX);
                    vertexBuffer.put(lastY);
                    vertexBuffer.put(0f);
                    vertexBuffer.put((float) quad[1].x);
                    vertexBuffer.put((float) quad[1].y);
                    vertexBuffer.put(0f);
                    vertexBuffer.put((float) prevRight.x);
                    vertexBuffer.put((float) prevRight.y);
                    vertexBuffer.put(0f);
                    vertexCount += (6 * 3);
                }

                // The quad as two triangles, corners (0,1,2) then (1,2,3); drawSegments relies on
                // exactly this layout.
                vertexBuffer.put((float) quad[0].x);
                vertexBuffer.put((float) quad[0].y);
                vertexBuffer.put(0f);
                vertexBuffer.put((float) quad[1].x);
                vertexBuffer.put((float) quad[1].y);
                vertexBuffer.put(0f);
                vertexBuffer.put((float) quad[2].x);
                vertexBuffer.put((float) quad[2].y);
                vertexBuffer.put(0f);
                vertexBuffer.put((float) quad[1].x);
                vertexBuffer.put((float) quad[1].y);
                vertexBuffer.put(0f);
                vertexBuffer.put((float) quad[2].x);
                vertexBuffer.put((float) quad[2].y);
                vertexBuffer.put(0f);
                vertexBuffer.put((float) quad[3].x);
                vertexBuffer.put((float) quad[3].y);
                vertexBuffer.put(0f);

                vertexCount += (6 * 3); //3 floats per vertex, 2 triangles of 3 vertices each

                prevLeft = quad[2];
                prevRight = quad[3];
                // Rewinds so GL starts reading at the first vertex.
                rewindBuffer();
            }
		}
		segmentCount++;
		lastX = x;
		lastY = y;
	}
	
	/**
	 * Offsets each endpoint by half the width along the segment's perpendicular. Example: (0,0) to
	 * (10,0) with width 4 gives direction (1,0), normal (0,2) and corners (0,2), (0,-2), (10,2),
	 * (10,-2).
	 */
	public final Vector2D[] computeQuad(float x1, float y1, float x2, float y2){
		Vector2D p1 = new Vector2D(x1 ,y1);
		Vector2D p2 = new Vector2D(x2, y2);
		Vector2D direction = p2.subtract(p1).normalize();
		Vector2D normal = new Vector2D(-direction.y, direction.x).scale(width / 2f);

		return new Vector2D[] {
				p1.add(normal), // outer-left
				p1.subtract(normal), // inner-left
				p2.add(normal), // outer-right
				p2.subtract(normal) // inner-right
		};
	}
	
    // Set color with red, green, blue and alpha (opacity) values
	public float[] rgba = { 1, 0, 0, 1.0f };

	/**
	 * Maps view pixels to clip space: panX/panY become normalized coordinates (viewWidth 1000 and
	 * panX 500 give 0, the centre); the camera sits over that point at z -3; the 180-degree z
	 * rotation flips both axes; and scaling by 2*scale/viewWidth makes one view width span 2 units
	 * at scale 1.
	 */
	public void draw(int viewWidth, int viewHeight, float scale, float panX, float panY){
        if(vertexBuffer != null){
            synchronized(lock){ //lock to prevent vertex buffer from being written to at same time

                // Add program to OpenGL environment
                GLES20.glUseProgram(program);

				int positionHandle = GLES20.glGetAttribLocation(program, "vPosition");
				// Enable a handle to the triangle vertices
				GLES20.glEnableVertexAttribArray(positionHandle);
				// Prepare the triangle coordinate data: 3 coordinates per vertex, 4 bytes each
				GLES20.glVertexAttribPointer(positionHandle, 3,
						GLES20.GL_FLOAT, false,
						12, vertexBuffer);

				// Get handle to fragment shader's vColor member
				int colorHandle = GLES20.glGetUniformLocation(program, "vColor");
				// rgba comes from setColor; until it is called strokes draw opaque red.
				GLES20.glUniform4fv(colorHandle, 1, rgba, 0);

				int vPMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");

				float panViewX = panX / (viewWidth / 2.0f) + -1.0f;
				float panViewY = panY / (viewHeight / 2.0f) + -1.0f;
				
				Matrix.orthoM(mProjectionMatrix, 0, -1, 1, -1, 1, 3, 7);
				// Position the eye in front of the pan point.
				float eyeZ = -3.0f;

				// We are looking toward the distance
				float lookX = panViewX;
				float lookY = panViewY;
				float lookZ = 0.0f;

				// Set our up vector. This is where our head would be pointing were we holding the camera.
				float upX = 0.0f;
				float upY = 1.0f;
				float upZ = 0.0f;

				// Set the view matrix. This matrix can be said to represent the camera position.
				Matrix.setLookAtM(mViewMatrix, 0, panViewX, panViewY, eyeZ, lookX, lookY, lookZ, upX, upY, upZ);

				// Calculate the projection and view transformation
				Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mViewMatrix, 0);
				Matrix.rotateM(mMVPMatrix, 0, 180f, 0f, 0f, 1f);
				Matrix.scaleM(mMVPMatrix, 0, ((float) 1/viewWidth) * scale * 2f, ((float) 1/viewHeight) * scale * 2f, 1f);

				// Apply the projection and view transformation
				GLES20.glUniformMatrix4fv(vPMatrixHandle, 1, false, mMVPMatrix, 0);

				// vertexCount counts floats, so dividing by 3 gives vertices; joint and quad
				// triangles are drawn in one call.
				GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount/3);
				
				// Disable vertex array
				GLES20.glDisableVertexAttribArray(positionHandle);
            }

		}
	}
	
    public final float[] mProjectionMatrix = new float[16];
    public final float[] mViewMatrix = new float[16];
    public final float[] mMVPMatrix = new float[16];
    
    public Object lock = new Object();
    
    /**
     * Replays the buffer through native polygon calls, reading in the order addPoint wrote: from
     * the second quad on, two joint triangles come first, then the quad. Coordinates are truncated
     * to int and only the RGB channels of color are passed.
     */
    public void drawSegments(){
        int quadPoints[] = new int[8]; //x, y pairs of 4 corners
        int trianglePoints[] = new int[6]; //x, y pairs of 3 corners

        synchronized(lock){
            if(vertexBuffer != null){
                vertexBuffer.position(0);
                if(segmentCount > 1) {
                    for (int i = 0; i < segmentCount - 1; i++) {
                        int c = getColor();

                        if(i > 0){
                            // joint triangles written before this segment's quad
                            for(int j=0; j<=1; j++){
                                trianglePoints[0] = (int) vertexBuffer.get(); trianglePoints[1] = (int) vertexBuffer.get(); vertexBuffer.get();
                                trianglePoints[2] = (int) vertexBuffer.get(); trianglePoints[3] = (int) vertexBuffer.get(); vertexBuffer.get();
                                trianglePoints[4] = (int) vertexBuffer.get(); trianglePoints[5] = (int) vertexBuffer.get(); vertexBuffer.get();

                                AbxNativeCPPWrapper.abxDrawPoly(trianglePoints, 3, Color.red(c), Color.green(c), Color.blue(c));
                            }
                        }

                        // Corners 0, 1 and 2 go to slots 0, 1 and 3, and corner 3 goes to slot 2
                        // below, giving the outline order 0, 1, 3, 2 around the quad rather than a
                        // crossed shape.
                        quadPoints[0] = (int) vertexBuffer.get(); quadPoints[1] = (int) vertexBuffer.get(); vertexBuffer.get();
                        quadPoints[2] = (int) vertexBuffer.get(); quadPoints[3] = (int) vertexBuffer.get(); vertexBuffer.get();
                        quadPoints[6] = (int) vertexBuffer.get(); quadPoints[7] = (int) vertexBuffer.get(); vertexBuffer.get();

                        // skip the two repeated vertices of the second triangle
                        for(int z=0; z<6; z++){
                            vertexBuffer.get();
                        }

                        quadPoints[4] = (int) vertexBuffer.get(); quadPoints[5] = (int) vertexBuffer.get(); vertexBuffer.get();

                        AbxNativeCPPWrapper.abxDrawPoly(quadPoints, 4, Color.red(c), Color.green(c), Color.blue(c));
                    }
                }
                // Leaves the position at 0 for the next GL draw.
                vertexBuffer.position(0);
            }
        }
    }

    public int getColor(){
    	return color;
	}

    /**
     * Allocates 4 bytes per float and copies the vertexCount floats already written; callers then
     * seek to vertexCount to append.
     */
    public final void growBuffer(){
        int newCapacity = bufferCapacity + growStep;
        FloatBuffer newBuffer = ByteBuffer.allocateDirect(newCapacity * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        if(bufferCapacity > 0) {
            newBuffer.position(0);
            vertexBuffer.position(0);
            for (int i = 0; i < vertexCount; i++) {
                newBuffer.put(vertexBuffer.get());
            }
            newBuffer.position(0);
            vertexBuffer.position(0);
        }
        vertexBuffer = newBuffer;
        bufferCapacity = newCapacity;
    }

    /**
     * Moves to the end of the written data so puts append instead of overwriting.
     */
    public final void seekWritePosition(){
        vertexBuffer.position(vertexCount);
    }

    public final void rewindBuffer(){vertexBuffer.position(0);}

	/**
	 * Keeps the int for drawSegments and converts each channel to 0..1 for the shader; an alpha of
	 * 128 becomes about 0.502.
	 */
	public void setColor(int c) {
		color = c;
		rgba[0] = Color.red(c) / 255.0f;
        rgba[1] = Color.green(c) / 255.0f;
        rgba[2] = Color.blue(c) / 255.0f;
        rgba[3] = Color.alpha(c) / 255.0f;
	}
}
