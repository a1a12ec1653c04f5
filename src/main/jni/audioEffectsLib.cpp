// audioEffectsLib: the native effects of com.landeza.voicemorpher.main.
// applyEffect runs the raw take through SoundTouch; applyVocoderEffect is a channel vocoder.
// WAV files are read and written through libsndfile.
#include <jni.h>
#include <sndfile.h>
#include <soundtouch/SoundTouch.h>

#include <algorithm>
#include <cmath>
#include <string>
#include <vector>

namespace {

const int RAW_RATE = 22050;  // the format that audio.Recorder writes: 16-bit LE mono PCM
const int BANDS = 16;

struct Sound {
    std::vector<float> samples;  // the first channel
    int rate = 0;
};

std::string jstr(JNIEnv *env, jstring s) {
    const char *c = env->GetStringUTFChars(s, nullptr);
    std::string r(c);
    env->ReleaseStringUTFChars(s, c);
    return r;
}

// A zeroed info reads a WAV; a filled one describes a headerless file.
bool readSound(const std::string &path, SF_INFO &info, Sound &out) {
    SNDFILE *f = sf_open(path.c_str(), SFM_READ, &info);
    if (!f) return false;
    std::vector<float> frames((size_t) info.frames * info.channels);
    sf_count_t n = sf_readf_float(f, frames.data(), info.frames);
    sf_close(f);
    out.rate = info.samplerate;
    out.samples.resize((size_t) n);
    for (sf_count_t i = 0; i < n; i++) out.samples[i] = frames[(size_t) i * info.channels];
    return true;
}

bool writeWav(const std::string &path, const std::vector<float> &samples, int rate) {
    SF_INFO info = {};
    info.samplerate = rate;
    info.channels = 1;
    info.format = SF_FORMAT_WAV | SF_FORMAT_PCM_16;
    SNDFILE *f = sf_open(path.c_str(), SFM_WRITE, &info);
    if (!f) return false;
    sf_write_float(f, samples.data(), (sf_count_t) samples.size());
    sf_close(f);
    return true;
}

// A band-pass biquad with 0 dB gain at its centre.
struct BandPass {
    double b0, b2, a1, a2, x1 = 0, x2 = 0, y1 = 0, y2 = 0;
    BandPass(double centre, double q, int rate) {
        double w = 2 * M_PI * centre / rate, alpha = std::sin(w) / (2 * q), a0 = 1 + alpha;
        b0 = alpha / a0;
        b2 = -alpha / a0;
        a1 = -2 * std::cos(w) / a0;
        a2 = (1 - alpha) / a0;
    }
    double run(double x) {
        double y = b0 * x + b2 * x2 - a1 * y1 - a2 * y2;
        x2 = x1; x1 = x; y2 = y1; y1 = y;
        return y;
    }
};

}  // namespace

extern "C" {

JNIEXPORT jstring JNICALL Java_com_landeza_voicemorpher_main_getVersion(JNIEnv *env, jclass) {
    std::string v = std::string("audioEffectsLib 1.0, SoundTouch ") + soundtouch::SoundTouch::getVersionString();
    return env->NewStringUTF(v.c_str());
}

JNIEXPORT jstring JNICALL Java_com_landeza_voicemorpher_main_applyEffect(JNIEnv *env, jclass, jstring fileIn,
        jstring fileOut, jfloat tempo, jint pitch, jfloat rate) {
    SF_INFO info = {};
    info.samplerate = RAW_RATE;
    info.channels = 1;
    info.format = SF_FORMAT_RAW | SF_FORMAT_PCM_16 | SF_ENDIAN_LITTLE;
    Sound in;
    if (!readSound(jstr(env, fileIn), info, in)) return env->NewStringUTF(sf_strerror(nullptr));

    soundtouch::SoundTouch st;
    st.setSampleRate(RAW_RATE);
    st.setChannels(1);
    st.setTempoChange(tempo);
    st.setPitchSemiTones((int) pitch);
    st.setRateChange(rate);
    st.putSamples(in.samples.data(), (uint) in.samples.size());
    st.flush();
    std::vector<float> out(st.numSamples());
    out.resize(st.receiveSamples(out.data(), (uint) out.size()));

    if (!writeWav(jstr(env, fileOut), out, RAW_RATE)) return env->NewStringUTF(sf_strerror(nullptr));
    return env->NewStringUTF("OK");
}

JNIEXPORT jstring JNICALL Java_com_landeza_voicemorpher_main_applyVocoderEffect(JNIEnv *env, jclass, jstring fileIn,
        jstring vocoderFile, jstring fileOut) {
    SF_INFO voiceInfo = {}, carrierInfo = {};
    Sound voice, carrier;
    if (!readSound(jstr(env, fileIn), voiceInfo, voice) || !readSound(jstr(env, vocoderFile), carrierInfo, carrier)
            || carrier.samples.empty())
        return env->NewStringUTF(sf_strerror(nullptr));

    const size_t n = voice.samples.size();
    // The carrier, looped to the voice's length and read at the voice's rate.
    std::vector<double> looped(n);
    const double step = (double) carrier.rate / voice.rate, length = (double) carrier.samples.size();
    for (size_t i = 0; i < n; i++) looped[i] = carrier.samples[(size_t) std::fmod(i * step, length)];

    // Band centres spaced evenly on a log scale from 100 Hz to well below the voice's Nyquist rate.
    const double low = 100, high = std::min(8000.0, voice.rate * 0.4);
    const double release = std::exp(-1.0 / (0.02 * voice.rate));  // 20 ms envelope follower
    std::vector<double> mixed(n, 0.0);
    for (int b = 0; b < BANDS; b++) {
        double centre = low * std::pow(high / low, (b + 0.5) / BANDS);
        BandPass voiceBand(centre, 6, voice.rate), carrierBand(centre, 6, voice.rate);
        double envelope = 0;
        for (size_t i = 0; i < n; i++) {
            double level = std::fabs(voiceBand.run(voice.samples[i]));
            envelope = level + release * (envelope - level);
            mixed[i] += carrierBand.run(looped[i]) * envelope;
        }
    }

    // Scale the sum to the voice's own peak; a silent voice stays silent.
    double voicePeak = 0, mixedPeak = 0;
    for (size_t i = 0; i < n; i++) {
        voicePeak = std::max(voicePeak, (double) std::fabs(voice.samples[i]));
        mixedPeak = std::max(mixedPeak, std::fabs(mixed[i]));
    }
    std::vector<float> out(n);
    for (size_t i = 0; i < n; i++) out[i] = mixedPeak > 0 ? (float) (mixed[i] * voicePeak / mixedPeak) : 0.0f;

    if (!writeWav(jstr(env, fileOut), out, voice.rate)) return env->NewStringUTF(sf_strerror(nullptr));
    return env->NewStringUTF("OK");
}

}
