package app.audio;

/**
 * GL names of one uploaded mesh: its vertex array, vertex buffer and index buffer, and the index
 * count when indexed, else the vertex count.
 */
public final class MeshBuffers {
    public final boolean hasIndices;
    public final int vao;
    public final int vbo;
    public final int ibo;
    public final int count;

    public MeshBuffers(boolean hasIndices, int vao, int vbo, int ibo, int count) {
        this.hasIndices = hasIndices;
        this.vao = vao;
        this.vbo = vbo;
        this.ibo = ibo;
        this.count = count;
    }
}
