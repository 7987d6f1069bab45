// The JavaScript core: the elrolor namespace over the Java proxies, the page and gadget classes,
// console, setTimeout and the base of the global app. It defines no app; a custom script or
// default_app.js does that with "var app = ...".

// console.log takes any values; the Java log takes one string.
(function () {
    var javaLog = console.log;
    console.log = function () {
        javaLog(Array.prototype.map.call(arguments, String).join(' '));
    };
    console.warn = console.error = console.log;
})();

// V8 has no setTimeout of its own, so Java runs fn once on the main thread after ms milliseconds.
function setTimeout(fn, ms) {
    _elrolor_App.setTimeout(ms | 0, fn);
}

var elrolor = { ui: {}, settings: {}, App: {} };

(function () {
    // Adds to target one function per "name:types" entry of list, calling the proxy's method of
    // that name. types has a letter per Java parameter (S String, O Object, V object, F function,
    // I int, B boolean). Every parameter is passed, since J2V8 refuses missing ones, and a missing
    // string or function goes as null, since J2V8 refuses undefined for those. With receiver, the
    // object the function is called on goes first.
    function addFunctions(target, proxy, list, receiver) {
        list.split(' ').forEach(function (entry) {
            var name = entry.split(':')[0], types = entry.split(':')[1] || '';
            target[name] = function () {
                var args = receiver ? [this] : [];
                for (var i = 0; i < types.length; i++)
                    args.push(arguments[i] === undefined && 'SF'.indexOf(types[i]) != -1 ? null : arguments[i]);
                return proxy[name].apply(proxy, args);
            };
        });
    }

    // Adds to cls the properties in names, each stored in _values and, once Java is joined to the
    // object, passed on to the proxy's setter.
    function addProperties(cls, proxy, names) {
        var proto = cls.prototype;
        proto._setters = Object.create(proto._setters);
        names.split(' ').forEach(function (name) {
            var setter = 'set' + name.charAt(0).toUpperCase() + name.substring(1);
            proto._setters[name] = function (object, value) {
                proxy[setter](object, value === undefined ? null : value);
            };
            Object.defineProperty(proto, name, {
                get: function () { return this._values[name]; },
                set: function (value) {
                    this._values[name] = value;
                    if (this._joined)
                        this._setters[name](this, value);
                },
                enumerable: true,
                configurable: true
            });
        });
    }

    function assign(object, properties) {
        for (var name in properties)
            object[name] = properties[name];
    }

    // A class whose constructor takes an optional object of properties, after the defaults.
    function subclass(Base, javaClassName, defaults) {
        var cls = function (properties) {
            Base.call(this, defaults);
            assign(this, properties);
        };
        cls.prototype = Object.create(Base.prototype);
        cls.prototype.constructor = cls;
        if (javaClassName)
            cls.prototype._javaClassName = javaClassName;
        return cls;
    }

    // The root of pages and gadgets. Java joins its object to the JS object and then calls
    // initializeProperties, which hands over the values set so far.
    function Joinable(properties) {
        this._values = {};
        assign(this, properties);
    }
    Joinable.prototype._setters = {};
    Joinable.prototype.initializeProperties = function () {
        this._joined = true;
        for (var name in this._values)
            this._setters[name](this, this._values[name]);
    };

    addFunctions(elrolor, _elrolor, 'appVersion isPD67 screenSize include:S read:SOOO readJSON:SOOO ' +
        'write:SOOO deleteFile:S fileSize:S fileExists:S appendFile:SO renameFile:SS listFiles:S ' +
        'urlGet:SOOO urlPost:SOOOO urlPut:SOOOO urlDelete:SOO startLocationServices:OOO ' +
        'stopLocationServices isLocationServicesStarted getLocation stringToHexString:S ' +
        'hexStringToString:S addOnPD67TriggerButtonChangedListener:O ' +
        'removeOnPD67TriggerButtonChangedListener:S javascriptApiVersion platform');
    addFunctions(elrolor.settings, _elrolor_settings, 'isHf setHf:B getScanConfiguration getDestination');
    addFunctions(elrolor.App, _elrolor_App, 'getFileBase setFileBase:S getCurrentPage showPage:VV ' +
        'showHtmlPage:SO showUrlPage:SO showUrlOrHtmlPage:SSO handleLaunchParameters:SSV getIsConnected ' +
        'setTimeout:IV getClipboard setClipboard:S getThemeColor setThemeColor:S getTextColorOnThemeColor ' +
        'setTextColorOnThemeColor:S getTitleViewUseBackgroundBasedOnThemeColor ' +
        'setTitleViewUseBackgroundBasedOnThemeColor:B getTitleViewHideBatteryStatusIndicator ' +
        'setTitleViewHideBatteryStatusIndicator:B getButtonColor setButtonColor:S getButtonPressedColor ' +
        'setButtonPressedColor:S getTextColorOnBackground setTextColorOnBackground:S hideLastUIShown ' +
        'showOk:OOVO showOkCancel:OOVVOO showToast:OO showWaiting:SV updateWaiting:S hideWaiting ' +
        'showChoices:OVVOOOOVV showMenu:OVV showTextInput:OVOOOOOOVV getLocalizedAppString:S getLocale ' +
        'getLanguage getLanguages setLanguages:O scanOneTag:SVFO writeOneTag:SSSSVOFO ' +
        'commissionOneTag:SSSSOFO setAccessPasswordForTag:SSSOOBFO setKillPasswordForTag:SSSOOBFO ' +
        'killOneTag:SSSOFO scanTags:VOOOOO stopScanTags getScannedTags getTagReadState:V scanBarcode:SF ' +
        'sendEmail:SSSV takePicture:SSSIIV choosePicture:SSIIV');

    // Pages. Java makes a plain Page for pages it starts itself. A page object may be shown again
    // once its page has gone, but never twice at once.
    var Page = elrolor.ui.Page = subclass(Joinable);
    addProperties(Page, _elrolor_ui_Page, 'titleText titleImage titleViewUseBackgroundBasedOnThemeColor ' +
        'titleViewHideBatteryStatusIndicator titleRightButton themeColor textColorOnThemeColor buttonColor ' +
        'buttonPressedColor textColorOnBackground footerLeft footerCenter footerRight');
    addFunctions(Page.prototype, _elrolor_ui_Page, 'finish dismissKeyboard showNumberEntry:OOOOOOO', true);
    Page.prototype.onCreate = function () {};
    Page.prototype.onShow = function () {};
    Page.prototype.onHide = function () {};
    Page.prototype.onConnectionStateChanged = function (isConnected) {};
    // Java calls goBack on Back; a script may pass data for the page below.
    Page.prototype.goBack = function (data) {
        _elrolor_ui_Page.goBack(this, data === undefined ? null : data);
    };

    // Java reads gadgets, backgroundColor, gradientTopColor, gradientBottomColor, curveColor,
    // belowBottomCircleColor, backgroundImage and backgroundImageMode from the page itself.
    var GadgetPage = elrolor.ui.GadgetPage = subclass(Page, 'GadgetPage');
    addFunctions(GadgetPage.prototype, _elrolor_ui_GadgetPage, 'findGadget:S', true);

    // Java reads startScanning, launchAction, launchPath and launchParameters from the page.
    var ScanPage = elrolor.ui.ScanPage = subclass(Page, 'ScanPage',
        { footerLeft: 'configure', footerCenter: 'startStop', footerRight: 'pauseResume' });
    addFunctions(ScanPage.prototype, _elrolor_ui_ScanPage, 'isScanning getDefaultDisplayTextForTag:V ' +
        'getDefaultDetailDisplayTextForTag:V sendTag:V sendTags:VBF', true);
    ScanPage.prototype.getScanConfiguration = function () { return elrolor.settings.getScanConfiguration(); };
    ScanPage.prototype.getDestination = function () { return elrolor.settings.getDestination(); };
    // The destination sends each tag itself when it sends one at a time.
    ScanPage.prototype.tagFound = function (tag) {
        this.sendTag(tag);
        return true;
    };
    ScanPage.prototype.getDisplayTextForTag = function (tag) { return this.getDefaultDisplayTextForTag(tag); };
    ScanPage.prototype.getDetailDisplayTextForTag = function (tag) { return this.getDefaultDetailDisplayTextForTag(tag); };
    ScanPage.prototype.tagTouched = function (tag) {};
    // done must be called, even later; Java calls it at once without a destination.
    ScanPage.prototype.afterScan = function (tags, userInitiatedDone, done) {
        this.sendTags(tags, true, done);
    };

    var BarcodePage = elrolor.ui.BarcodePage = subclass(Page, 'BarcodePage', { footerLeft: 'scan', footerRight: 'copy' });
    addFunctions(BarcodePage.prototype, _elrolor_ui_BarcodePage, 'displayBarcode:S', true);
    BarcodePage.prototype.barcodeScanned = function (text) { this.displayBarcode(text); };

    // The rows are the items array or, without one, getCount and getItem. Java reads header from
    // the page itself.
    var ListPage = elrolor.ui.ListPage = subclass(Page, 'ListPage');
    addProperties(ListPage, _elrolor_ui_ListPage, 'items');
    addFunctions(ListPage.prototype, _elrolor_ui_ListPage, 'reload getValues findGadget:S', true);
    ListPage.prototype.getCount = function () { return 0; };
    ListPage.prototype.getItem = function (index) { return null; };
    // Java finds handlers by position in the items array, so it changes along with the rows.
    ListPage.prototype.addItem = function (item, position) {
        if (this.items)
            this.items.splice(position, 0, item);
        _elrolor_ui_ListPage.addItem(this, item, position);
    };
    ListPage.prototype.removeItem = function (position) {
        if (this.items)
            this.items.splice(position, 1);
        _elrolor_ui_ListPage.removeItem(this, position);
    };

    // Java reads showAdvancedSettings from the page.
    elrolor.ui.SettingsPage = subclass(Page, 'SettingsPage');
    elrolor.ui.ScanConfigurePage = subclass(Page, 'ScanConfigurePage');
    // Java reads epc from the page.
    elrolor.ui.ReadWritePage = subclass(Page, 'ReadWritePage');

    // Gadgets, the elements of a GadgetPage's gadgets or a ListPage header's.
    var Gadget = elrolor.ui.Gadget = subclass(Joinable);
    addProperties(Gadget, _elrolor_ui_Gadget, 'id visibility backgroundColor position size padding border');
    addFunctions(Gadget.prototype, _elrolor_ui_Gadget, 'isVisible', true);

    var Text = Gadget.Text = subclass(Gadget, 'Text');
    addProperties(Text, _elrolor_ui_Gadget_Text, 'text textColor textSize minLines maxLines minWidth maxWidth ' +
        'editable hintText hintTextColor changed singleLineEnterPressed initialFocus');
    addFunctions(Text.prototype, _elrolor_ui_Gadget_Text, 'focus', true);
    // The user may have typed since.
    Object.defineProperty(Text.prototype, 'text', {
        get: function () { return this._joined ? _elrolor_ui_Gadget_Text.getText(this) : this._values.text; }
    });

    var Button = Gadget.Button = subclass(Gadget, 'Button');
    addProperties(Button, _elrolor_ui_Gadget_Button, 'text buttonColor buttonPressedColor textSize click longClick');

    var TextAndImageButton = Gadget.TextAndImageButton = subclass(Gadget, 'TextAndImageButton');
    addProperties(TextAndImageButton, _elrolor_ui_Gadget_TextAndImageButton,
        'text buttonColor buttonPressedColor image click longClick');

    var SegmentedControl = Gadget.SegmentedControl = subclass(Gadget, 'SegmentedControl');
    addProperties(SegmentedControl, _elrolor_ui_Gadget_SegmentedControl,
        'segments initialSelection change themeColor textColorOnThemeColor textColorOnBackground');

    // Shown only with an HF reader; it keeps the UHF/HF setting itself.
    Gadget.UhfHfSegmentedControl = subclass(SegmentedControl, 'UhfHfSegmentedControl');

    var StatusImage = Gadget.StatusImage = subclass(Gadget, 'StatusImage');
    addProperties(StatusImage, _elrolor_ui_Gadget_StatusImage, 'color displayVersionInfoOnTouch hideOnPD67');

    var Image = Gadget.Image = subclass(Gadget, 'Image');
    addProperties(Image, _elrolor_ui_Gadget_Image, 'image');

    var ImageButton = Gadget.ImageButton = subclass(Gadget, 'ImageButton');
    addProperties(ImageButton, _elrolor_ui_Gadget_ImageButton, 'image click longClick');

    // setData and the data getters need the grid on screen: call them from onCreate on.
    var ByteGrid = Gadget.ByteGrid = subclass(Gadget, 'ByteGrid');
    addProperties(ByteGrid, _elrolor_ui_Gadget_ByteGrid, 'displayDataInDecimal displayAddressInDecimal');
    addFunctions(ByteGrid.prototype, _elrolor_ui_Gadget_ByteGrid,
        'setData:SOOO getOriginalData getEditedData getStartOffset getEditable', true);

    // The base of the global app. onLaunch shows the page homePage() makes and, once it shows,
    // hands a launch action to Java; showScanPage shows the page scanPage() makes.
    elrolor.Application = function (homePage, scanPage) {
        this.homePage = homePage;
        this.scanPage = scanPage || function () { return new ScanPage(); };
    };
    elrolor.Application.prototype.onLaunch = function (action, path, params) {
        var home = this.homePage(), onShow = home.onShow;
        if (action)
            home.onShow = function () {
                this.onShow = onShow;
                this.onShow();
                elrolor.App.handleLaunchParameters(action, path, params);
            };
        elrolor.App.showPage(home);
    };
    elrolor.Application.prototype.onRelaunch = function (action, path, params) {
        elrolor.App.handleLaunchParameters(action, path, params);
    };
    elrolor.Application.prototype.showScanPage = function (startScanning, action, path, params) {
        var page = this.scanPage();
        assign(page, { startScanning: startScanning, launchAction: action, launchPath: path, launchParameters: params });
        elrolor.App.showPage(page);
    };
})();
