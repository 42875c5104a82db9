/*
 * Declares the app's HTTP endpoints as a Retrofit interface. Each method takes a complete request
 * URL and returns an unsent Call. The converter set on the Retrofit instance turns the reply body
 * into either a typed response model or a raw Gson JsonObject. All but two methods are GET;
 * fetchFeaturedSongs and fetchSuggestions are POST. Several methods share a return type and differ
 * only in name, so the URL the caller builds decides what the server returns, not the method
 * chosen.
 */
package app.api;

import com.google.gson.JsonObject;
import app.model.home.HomeResponse;
import app.model2.CategorySongsResponse;
import app.model2.FavouritesResponse;
import app.model2.LatestResponse;
import app.model2.ArtistSongsResponse;
import app.model2.SongsResult;
import app.model2.SongSearchResponse;
import app.model2.AlbumSearchResponse;
import app.model2.ArtistResponse;
import app.model2.SongsResponse;
import app.model2.SingleSongResult;
import app.model2.TradingSongsResult;
import app.model2.AlbumList;
import app.model2.AlbumSongsList;
import app.model2.AllSongsList;
import app.model2.ArtistList;
import app.model2.CatList;
import app.model2.OnlineMp3List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface ApiService {
    /**
     * Each returned Call sends nothing until execute() or enqueue() is called, and it runs at most
     * once; clone() it to retry.
     */
    @GET
    Call<HomeResponse> fetchBanners(@Url String url);

    /**
     * On a non-2xx reply Retrofit leaves the parsed body null and puts the raw bytes in
     * errorBody(), so callers must check isSuccessful() before reading the body.
     */
    @GET
    Call<SongsResult> fetchSongs(@Url String url);

    /**
     * The JsonObject result has no fixed model, so callers must read fields from it by hand.
     */
    @GET
    Call<JsonObject> fetchCategorySongs(@Url String url);

    @GET
    Call<CategorySongsResponse> fetchArtists(@Url String url);

    /**
     * app.model2.CatList is the same class as the imported CatList that getCatList returns; the
     * full name changes nothing.
     */
    @GET
    Call<app.model2.CatList> fetchAlbums(@Url String url);

    @GET
    Call<app.model2.AlbumList> fetchAlbumList(@Url String url);

    @GET
    Call<ArtistSongsResponse> fetchPlaylists(@Url String url);

    @POST
    Call<JsonObject> fetchFeaturedSongs(@Url String url);

    @GET
    Call<app.model2.ArtistList> fetchSongInfo(@Url String url);

    @GET
    Call<ArtistResponse> fetchAppConfig(@Url String url);

    @GET
    Call<HomeResponse> fetchMp3Types(@Url String url);

    @GET
    Call<JsonObject> fetchTopSongs(@Url String url);

    @GET
    Call<LatestResponse> fetchPlaylistDetails(@Url String url);

    @GET
    Call<JsonObject> fetchRecentSongs(@Url String url);

    @GET
    Call<AlbumSearchResponse> fetchSearchResults(@Url String url);

    @GET
    Call<LatestResponse> fetchGroups(@Url String url);

    @GET
    Call<SongSearchResponse> fetchCategories(@Url String url);

    @GET
    Call<SongsResponse> fetchPlaylistSongs(@Url String url);

    @GET
    Call<JsonObject> fetchTrending(@Url String url);

    /**
     * This is also an empty-body POST, like fetchFeaturedSongs.
     */
    @POST
    Call<JsonObject> fetchSuggestions(@Url String url);

    @GET
    Call<SingleSongResult> fetchSongList(@Url String url);

    @GET
    Call<JsonObject> fetchArtistSongs(@Url String url);

    @GET
    Call<FavouritesResponse> fetchCategoryGroups(@Url String url);

    @GET
    Call<SongsResponse> fetchAlbumDetails(@Url String url);

    @GET
    Call<JsonObject> fetchArtistDetails(@Url String url);

    @GET
    Call<JsonObject> fetchCategorySongsList(@Url String url);

    @GET
    Call<SongsResponse> fetchPlaylistItems(@Url String url);

    /*
     * The calls below are the ones the screens make through ApiClient, under the names they use.
     * Each takes the full newapi.php URL the caller builds.
     */
    @GET
    Call<JsonObject> reportAdError(@Url String url);

    /**
     * It has the same return type and annotation as fetchSongList, so either one sends the same
     * request and decodes a SingleSongResult.
     */
    @GET
    Call<SingleSongResult> getSingleSong(@Url String url);

    @GET
    Call<JsonObject> getSongDetail(@Url String url);

    @GET
    Call<JsonObject> rateSong(@Url String url);

    @GET
    Call<JsonObject> toggleFavourite(@Url String url);

    @GET
    Call<JsonObject> getResponse(@Url String url);

    @GET
    Call<AlbumList> getAlbumList(@Url String url);

    @GET
    Call<ArtistList> getArtistList(@Url String url);

    @GET
    Call<CatList> getCatList(@Url String url);

    @GET
    Call<AllSongsList> getAllSongs(@Url String url);

    @GET
    Call<TradingSongsResult> getTradingSongs(@Url String url);

    @GET
    Call<AlbumSongsList> getSongs(@Url String url);

    @GET
    Call<OnlineMp3List> getAppDetails(@Url String url);

    @GET
    Call<ArtistSongsResponse> getArtistSongs(@Url String url);

    @GET
    Call<CategorySongsResponse> getCategorySongs(@Url String url);

    @GET
    Call<FavouritesResponse> getFavouriteSongs(@Url String url);

    @GET
    Call<LatestResponse> getLatestSongs(@Url String url);

    @GET
    Call<JsonObject> getByUrl(@Url String url);

    @GET
    Call<ArtistResponse> getArtistSearch(@Url String url);

    @GET
    Call<SongsResponse> getSongsByUrl(@Url String url);

    @GET
    Call<HomeResponse> request(@Url String url);

    @GET
    Call<AlbumSearchResponse> searchAlbums(@Url String url);

    @GET
    Call<SongSearchResponse> searchSongs(@Url String url);
}
