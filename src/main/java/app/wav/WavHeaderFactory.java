/*
 * Builds a mono, 16-bit header for the given sample rate, deriving the rate fields from it and
 * leaving both size fields at zero.
 */
package app.wav;

public class WavHeaderFactory {

    public static WavHeader create(int sampleRate) {
        WavHeader wavHeader = new WavHeader();
        wavHeader.setChunkSize(0);
        wavHeader.setSubchunk1Size(16);
        wavHeader.setAudioFormat(1);
        wavHeader.setNumChannels(1);
        wavHeader.setSampleRate(sampleRate);
        wavHeader.setBitsPerSample(16);

        // For 44100 Hz this gives 44100 * 1 * 16 / 8 = 88200 bytes per second, and the block align
        // below is 2 bytes.
        wavHeader.setByteRate(wavHeader.getSampleRate() * wavHeader.getNumChannels() * wavHeader.getBitsPerSample() / 8);
        wavHeader.setBlockAlign(wavHeader.getNumChannels() * wavHeader.getBitsPerSample() / 8);
        wavHeader.setDataSize(0);
        return wavHeader;
    }

}
