package app.pdfexport;

import android.opengl.GLES20;
import android.util.Log;

public abstract class ShaderLoader {
	
	/**
	 * Returns 0 on any compile, create or link failure. 0 is never a valid GL object name, so it
	 * marks failure.
	 */
	public static int createProgram(String vertexShaderCode, String fragmentShaderCode) {
		int[] linkStatus = new int[1];

		// load the vertex shader
		int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
		if (vertexShader == 0)
		{
			return 0;
		}

		// load the fragment shader
		int fragmentShader = compileShader(
				GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
		if (fragmentShader == 0)
		{
			GLES20.glDeleteShader(vertexShader);
			return 0;
		}

		// create the program object
		int programObject = GLES20.glCreateProgram();

		if (programObject == 0)
		{
			GLES20.glDeleteShader(vertexShader);
			GLES20.glDeleteShader(fragmentShader);
			return 0;
		}

		// attach the vertex shader
		GLES20.glAttachShader(programObject, vertexShader);
		// attach the fragment shader
		GLES20.glAttachShader(programObject, fragmentShader);

		// link the program
		GLES20.glLinkProgram(programObject);

		// check the link status
		GLES20.glGetProgramiv(programObject, GLES20.GL_LINK_STATUS, linkStatus, 0);

		if (linkStatus[0] == 0)
		{
			Log.e("AbxShader", "Could not link program:");
			Log.e("AbxShader", GLES20.glGetProgramInfoLog(programObject));
			GLES20.glDeleteProgram(programObject);
			GLES20.glDeleteShader(vertexShader);
			GLES20.glDeleteShader(fragmentShader);
			return 0;
		}

		// free up no longer needed shader resources
		GLES20.glDeleteShader(vertexShader);
		GLES20.glDeleteShader(fragmentShader);

		// return the program object
		return programObject;
	}
	
	/**
	 * On failure, logs the compile log, deletes the shader and returns 0.
	 */
	public static int compileShader(int type, String shaderCode){
		int[] compiled = {0};

		// create a vertex shader type (GLES20.GL_VERTEX_SHADER)
		// or a fragment shader type (GLES20.GL_FRAGMENT_SHADER)
		int shader = GLES20.glCreateShader(type);
		
		if (shader == 0)
		{
			return 0;
		}

		// Load the shader source
		GLES20.glShaderSource(shader, shaderCode);

		// Compile the shader
		GLES20.glCompileShader(shader);

		// Check the compile status
		
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);

		if (compiled[0] == 0)
		{
			Log.e("ESShader", GLES20.glGetShaderInfoLog(shader));
			GLES20.glDeleteShader(shader);
			return 0;
		}
		
		return shader;
	}
}
