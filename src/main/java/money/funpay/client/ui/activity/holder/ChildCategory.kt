package money.funpay.client.ui.activity.holder

/**
 * One row inside a Section. kind tells the rows apart ("addresss", "hashtag", "work", "link").
 * A "link" row holds its networks in links; each network has its url and its type ("vk", ...).
 */
class ChildCategory {
    var text: String = ""
    var kind: String = ""
    var hashtag: String = ""
    var url: String = ""
    var type: String = ""
    var links: ArrayList<ChildCategory> = ArrayList()

    constructor(text: String, kind: String) {
        this.text = text
        this.kind = kind
    }

    constructor(hashtag: String) {
        this.hashtag = hashtag
    }

    constructor(url: String, kind: String, type: String) {
        this.url = url
        this.kind = kind
        this.type = type
    }

    constructor(links: ArrayList<ChildCategory>, kind: String) {
        this.links = links
        this.kind = kind
    }
}
