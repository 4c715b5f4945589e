package ro.norleza.awbscanner

/** Un raft cu tot ce are de luat din el. */
class BShelf(val code: String) {
    var name = ""
    /**
     * Insertion order is kept, as listed for this shelf.
     */
    val items = ArrayList<Triple<String, String, Int>>()
}
