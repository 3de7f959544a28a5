/*
 * Mutable data holder for one piece of content, with its own id, an entity id, the id and name of
 * the knowledge it belongs to, its sequence number and extra content. It has a no-argument
 * constructor plus setters, or a constructor that fills the four core fields.
 */
package kd.bos.gptas.api.vector;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class Chunk {

    private Long id;
    private String entityId;
    private String content;
    private Long knowledgeId;
    private String knowledgeName;
    /**
     * A primitive, so it reads 0 until set, unlike the Long ids, which start as null.
     */
    private int chunkSeq;
    private String extendContent;

    public Chunk(){

    }
    /**
     * Fills only id, entityId, knowledgeId and content; the knowledge name and extra content stay
     * null and chunkSeq stays 0 until their setters run.
     */
    public Chunk(Long id, String entityId, Long knowledgeId, String content){

        this.id = id;
        this.entityId = entityId;
        this.knowledgeId = knowledgeId;
        this.content = content;

    }

    public Long getId() {
        return id;
    }
    public void setId(Long id) {
        this.id = id;
    }

    public String getEntityId() {
        return entityId;
    }
    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getContent() {
        return content;
    }
    public void setContent(String content) {
        this.content = content;
    }

    public Long getKnowledgeId() {
        return knowledgeId;
    }
    public void setKnowledgeId(Long knowledgeId) {
        this.knowledgeId = knowledgeId;
    }

    public int getChunkSeq() {
        return chunkSeq;
    }
    public void setChunkSeq(int chunkSeq) {
        this.chunkSeq = chunkSeq;
    }

    public String getExtendContent() {
        return extendContent;
    }
    public void setExtendContent(String extendContent) {
        this.extendContent = extendContent;
    }

    public String getKnowledgeName() {
        return knowledgeName;
    }

    public void setKnowledgeName(String knowledgeName) {
        this.knowledgeName = knowledgeName;
    }
}
