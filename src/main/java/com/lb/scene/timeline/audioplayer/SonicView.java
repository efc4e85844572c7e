/*
 * Shows a stereo waveform on a canvas that fills the pane, with a Timeline on the pane for scroll
 * zoom and pan in microseconds. loadAudio decodes a stream into 8000 Hz 16-bit stereo samples,
 * kept as two lists along with their peak magnitude. It then publishes them on the FX thread and
 * sets the time span. Offset and scale changes request a queued repaint, and layout paints
 * directly. paint draws each channel as one min-to-max line per pixel column.
 */
package com.lb.scene.timeline.audioplayer;

import com.lb.scene.timeline.Timeline;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.transform.Affine;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public class SonicView extends Pane {

    private static final int RESAMPLE_RATE = 8000;

    private Canvas canvas;
    private Timeline timeline;

    private List<Short> leftChannel;
    private List<Short> rightChannel;
    /**
     * Largest absolute sample across both channels; it scales the drawing height.
     */
    private short sampleRange;

    /**
     * Set while a paint is queued, so a burst of scale and offset changes produces one paint.
     */
    private boolean repaint_pending;

    public SonicView(){
        this(0,0);
    }

    public SonicView(double width,double height){

        canvas = new Canvas(width, height);
        getChildren().add(canvas);

        timeline = new Timeline();
        timeline.wrap(this);
        // Through Timeline's minimum listener this raises timeScale from 1 to 1000, before the
        // repaint listeners below are attached.
        timeline.minTimeScaleProperty().set(1000); //min scale = 1 millisecond / pixel
        timeline.timeOffsetProperty().addListener((val, oldVal, newVal) -> repaint());
        timeline.timeScaleProperty().addListener((val, oldVal, newVal) -> repaint());


        leftChannel = new ArrayList<>();
        rightChannel = new ArrayList<>();
        sampleRange = 0;

        repaint_pending = false;

    }

    public Timeline getTimeline() {
        return timeline;
    }



    @Override
    protected void layoutChildren() {

        super.layoutChildren();

        final double x = snappedLeftInset();
        final double y = snappedTopInset();
        final double w = snapSizeX(getWidth()) - x - snappedRightInset();
        final double h = snapSizeY(getHeight()) - y - snappedBottomInset();

        canvas.setLayoutX(x);
        canvas.setLayoutY(y);
        canvas.setWidth(w);
        canvas.setHeight(h);

        paint();

    }

    public void loadAudio(FileInputStream fis) throws IOException, UnsupportedAudioFileException {


        final List<Short> lChannel = new ArrayList<>();
        final List<Short> rChannel = new ArrayList<>();

        final AudioInputStream source_ais = AudioSystem.getAudioInputStream(new BufferedInputStream(fis));

        final AudioFormat source_af = source_ais.getFormat();

        //convert compressed formats to PCM
        final AudioFormat pcm_af = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
                source_af.getSampleRate(), //transform in 16bit, source otherwise
                16,
                source_af.getChannels(),
                source_af.getChannels()*2,
                source_af.getFrameRate(),
                source_af.isBigEndian()
        );


        // Display target: 8000 frames a second, stereo, four bytes per frame, little-endian. The
        // byte decoding below relies on this layout.
        final AudioFormat resampled_af = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
                RESAMPLE_RATE,
                16,
                2,
                4,
                RESAMPLE_RATE,
                false
        );

        try {
            try(AudioInputStream pcm_ais = AudioSystem.getAudioInputStream(pcm_af, source_ais)) {
                try(AudioInputStream resampled_ais = AudioSystem.getAudioInputStream(resampled_af, pcm_ais)) {

                    if (!AudioSystem.isConversionSupported(resampled_af, pcm_ais.getFormat())) {
                        throw new UnsupportedAudioFileException();
                    }

                    final byte[] buf = new byte[RESAMPLE_RATE * resampled_af.getFrameSize()]; //buffer for 1 second
                    int len;

                    sampleRange  = 0;

                    while ((len = resampled_ais.read(buf, 0, buf.length)) > 0) {
                        // Bytes past the last whole 4-byte frame of a read are skipped.
                        for (int i = 0; i + 4 <= len; i += 4) {
                            // The low byte is masked to stop sign extension, and the shifted high
                            // byte keeps the sign. Bytes 0x34, 0x12 give 4660; bytes 0x00, 0x80
                            // give -32768.
                            short l = (short) ((buf[i] & 0xFF) | (buf[i + 1] << 8));
                            short r = (short) ((buf[i + 2] & 0xFF) | (buf[i + 3] << 8));

                            // For -32768, the absolute value 32768 casts back to -32768, so such a
                            // sample never raises sampleRange.
                            short abs = (short) Math.abs(l);
                            if (abs > sampleRange) {
                                sampleRange = abs;
                            }

                            abs = (short) Math.abs(r);
                            if (abs > sampleRange) {
                                sampleRange = abs;
                            }

                            lChannel.add(l);
                            rChannel.add(r);

                        }
                    }

                }
            }
        } finally {
            // Closes the source even when setup or reading throws; try-with-resources closes the
            // inner streams first.
            source_ais.close();
        }


        // The lists are built in locals and swapped in on the FX thread, where paint reads them.
        Platform.runLater(() -> {

            leftChannel = lChannel;
            rightChannel = rChannel;
            // Span in microseconds: 16000 samples give 2,000,000. Setting it triggers no repaint
            // by itself, hence the explicit call.
            timeline.timeSpanProperty().set( lChannel.size() * 1000000d/ RESAMPLE_RATE);
            repaint();

        });

    }

    private void repaint(){

        if(repaint_pending){
            return;
        }

        repaint_pending = true;

        Platform.runLater(() -> {
            paint();
            repaint_pending = false;
        });
    }

    private void paint(){


        final GraphicsContext gc = canvas.getGraphicsContext2D();

        final double width = getWidth();
        final double height = getHeight();
        gc.save();
        gc.clearRect(0,0,width,height);

        final Affine t = new Affine();
        // Flips the y axis so positive samples rise from each axis line.
        t.appendTranslation(0,height);
        t.appendScale(1,-1);
        gc.setTransform(t);

        //draw axis
        final double ch_spacing = 10;
        // With height 410 the left axis sits at 310 and the right at 100. Each is centered in a
        // 200-pixel band, with a 10-pixel gap between the bands.
        final double lch_axis = (3.0*height+ch_spacing)/4;
        final double rch_axis = (height-ch_spacing)/4;

        gc.setStroke(Color.BLACK);
        gc.strokeLine(0,lch_axis,width,lch_axis);
        gc.strokeLine(0,rch_axis,width,rch_axis);

        //draw samples
        gc.setStroke(Color.DARKBLUE);

        // Maps the peak magnitude to half a band; with height 410 that is 100 pixels.
        final double scale_y = (((height-ch_spacing)/2)/2)/sampleRange;
        final double time_scale = timeline.timeScaleProperty().get(); // us per pixel
        // Converts microseconds to sample indices: offset 500000 starts at sample 4000, and scale
        // 1000 covers 8 samples per pixel.
        final double idx_offset =  timeline.timeOffsetProperty().get() * RESAMPLE_RATE / 1000000;
        final double idx_px = time_scale * RESAMPLE_RATE / 1000000;

        if(!leftChannel.isEmpty()) {

            final int samples = leftChannel.size();
            double idx = idx_offset;
            double x_px = 0;
            // Each pass draws one pixel column. The loop ends at the width or at the last sample.
            while ( x_px < width && idx < samples) {

                short rch_min = Short.MAX_VALUE;
                short lch_min = Short.MAX_VALUE;

                short rch_max = Short.MIN_VALUE;
                short lch_max = Short.MIN_VALUE;


                // Reads from floor(idx) up to idx+idx_px. Because idx is below samples, every
                // column reads at least one sample while idx_px is positive.
                for(int i = (int) idx; i < (idx+idx_px) && i < samples; i++){

                    short lch_sample = leftChannel.get(i);
                    short rch_sample = rightChannel.get(i);

                    if(lch_sample < lch_min){
                        lch_min = lch_sample;
                    }

                    if(lch_sample > lch_max){
                        lch_max = lch_sample;
                    }

                    if(rch_sample < rch_min){
                        rch_min = rch_sample;
                    }

                    if(rch_sample > rch_max){
                        rch_max = rch_sample;
                    }

                }

                gc.strokeLine(x_px, lch_axis + lch_min * scale_y, x_px, lch_axis + lch_max * scale_y);
                gc.strokeLine(x_px, rch_axis + rch_min * scale_y, x_px, rch_axis + rch_max * scale_y);

                x_px += 1;
                idx += idx_px;

            }

        }

        gc.restore();

    }
}
