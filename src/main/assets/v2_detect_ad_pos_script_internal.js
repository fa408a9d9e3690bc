// Ad SDK: the inline ad slot (v2_story_inline_fragment_internal.html) of an article page. It reports the slot's
// place and size to the SDK through MiddleAdAndroidBridge; the SDK calls the functions below.
var vrvCanShowAd = false;

function vrvSlot() {
    return document.getElementById('vrv-inline-ad');
}

// The slot's place in the page, in CSS px.
function getInlineFragmentOffset() {
    var slot = vrvSlot();
    if (!slot) {
        return;
    }
    var r = slot.getBoundingClientRect();
    MiddleAdAndroidBridge.applyInlineOffset(JSON.stringify({
        top: Math.round(r.top + window.scrollY), bottom: Math.round(r.bottom + window.scrollY),
        left: Math.round(r.left + window.scrollX), right: Math.round(r.right + window.scrollX)
    }));
}

// The page has loaded: with detect, the slot's place is reported at once.
function bodyOnLoad(detect) {
    if (detect) {
        getInlineFragmentOffset();
    }
}

// An ad is ready for the slot.
function setCanShowAd() {
    vrvCanShowAd = true;
}

// The ad shows: the slot opens to its size (JSON {width, height}, or the default 300x250), sliding open with expand.
function setMiddleAdLoadedSize(size, expand) {
    var slot = vrvSlot();
    if (!slot || !vrvCanShowAd) {
        return;
    }
    slot.style.transition = expand ? 'height 0.4s' : '';
    if (size) {
        var bounds = JSON.parse(size);
        slot.style.width = bounds.width + 'px';
        slot.style.height = bounds.height + 'px';
        MiddleAdAndroidBridge.applySize(bounds.width, bounds.height);
    } else {
        slot.style.width = '300px';
        slot.style.height = '250px';
        MiddleAdAndroidBridge.applyDefaultSize();
    }
    getInlineFragmentOffset();
}

// The ad went away: the slot closes until the next one.
function resetForNewAd() {
    vrvCanShowAd = false;
    var slot = vrvSlot();
    if (slot) {
        slot.style.height = '0px';
    }
    MiddleAdAndroidBridge.clearSizeFlag();
    getInlineFragmentOffset();
}
