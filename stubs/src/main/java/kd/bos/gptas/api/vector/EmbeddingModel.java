// Stand-in for the Kingdee Cosmic platform's embedding models of the knowledge spaces (bos_knl_kmconfig.indexmethod
// holds the constant's name; GaiRagService.queryIndexMethod lists them). The stand-in search scores by term overlap.
package kd.bos.gptas.api.vector;

public enum EmbeddingModel {
    BGE_M3("BGE-M3"), M3E_BASE("M3E-Base"), TEXT_EMBEDDING_V2("Text-Embedding-V2");

    private final String displayName;

    EmbeddingModel(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
