/*
 * Mutable holder for the nine numeric WAV header fields, filled by WavHeaderFactory and read by
 * WavEncoder.encode. Every field is an int, but the encoder writes some as 4 bytes and others as
 * 2. No setter checks ranges or keeps the derived fields consistent, so changing sampleRate,
 * numChannels or bitsPerSample afterwards leaves byteRate and blockAlign stale.
 */
package app.wav;

public class WavHeader {

    /**
     * Written as 4 bytes directly after the RIFF tag.
     */
    private int chunkSize;
    private int subchunk1Size;
    /**
     * Written as 2 bytes, so only its low 16 bits reach the output; the same holds for
     * numChannels, blockAlign and bitsPerSample.
     */
    private int audioFormat;
    private int numChannels;
    private int sampleRate;
    private int byteRate;
    private int blockAlign;
    private int bitsPerSample;
    /**
     * Written as the final 4 bytes, after the data tag.
     */
    private int dataSize;

    public int getAudioFormat() {
        return audioFormat;
    }

    public int getBitsPerSample() {
        return bitsPerSample;
    }

    public int getBlockAlign() {
        return blockAlign;
    }

    public int getByteRate() {
        return byteRate;
    }

    public int getChunkSize() {
        return chunkSize;
    }

    public int getNumChannels() {
        return numChannels;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getSubchunk1Size() {
        return subchunk1Size;
    }

    public int getDataSize() {
        return dataSize;
    }

    public void setAudioFormat(int audioFormat) {
        this.audioFormat = audioFormat;
    }

    public void setBitsPerSample(int bitsPerSample) {
        this.bitsPerSample = bitsPerSample;
    }

    public void setBlockAlign(int blockAlign) {
        this.blockAlign = blockAlign;
    }

    public void setByteRate(int byteRate) {
        this.byteRate = byteRate;
    }

    public void setChunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
    }

    public void setNumChannels(int numChannels) {
        this.numChannels = numChannels;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setSubchunk1Size(int subchunk1Size) {
        this.subchunk1Size = subchunk1Size;
    }

    public void setDataSize(int dataSize) {
        this.dataSize = dataSize;
    }

}
