package id.norlavan.lagubalioffline;

/**
 * How audio is played. The audio screens send it as extra PLAYER_TYPE by ordinal (STREAM is 0).
 */
enum PlayerType {
    STREAM
}
