package com.fenlefen.common.apiserver;

/** A controller that keeps an uploaded image for an object (see {@link ImageProcessor#saveImage}). */
public interface FileControllerInterface {
	void setImage(String id, ImageProcessor image);
}
