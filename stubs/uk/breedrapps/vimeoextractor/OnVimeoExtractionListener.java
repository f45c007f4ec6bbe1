// Stand-in for the video-site B extractor's result callback (served only outside the reachable
// registries).
package uk.breedrapps.vimeoextractor;

public interface OnVimeoExtractionListener {
    void onSuccess(VimeoVideo video);

    void onFailure(Throwable throwable);
}
