/*
 * Holds one Chunk, fixed at construction and only read afterward.
 */
package kd.bos.gptas.api.vector;

public class VectorResult {

    private Chunk chunk;

    public VectorResult(Chunk chunk){
        this.chunk = chunk;
    }

    public Chunk getChunk() {
        return chunk;
    }
}
