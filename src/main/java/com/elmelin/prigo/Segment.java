/*
 * Holds one drawable piece of a model: an integer kind, a position, and the vertex,
 * texture-coordinate and normal buffers plus index that setBuffers assigns together.
 */
package com.elmelin.prigo;

import java.nio.FloatBuffer;

class Segment {
	protected FloatBuffer vertices = null;
	protected FloatBuffer texCoords = null;
	protected FloatBuffer normals = null;
	protected int index, kind;
	protected float x, y, z;

	public Segment(int kind_, float x_, float y_, float z_) {
		kind = kind_;
		x = x_;
		y = y_;
		z = z_;
	}

	public void setBuffers(FloatBuffer v, FloatBuffer t, FloatBuffer n, int i) {
		vertices = v;
		texCoords = t;
		normals = n;
		index = i;
	}	
}
