// The default app, run when no custom app defines app: the home page and the pages it opens.

var app = (function () {
    var ui = elrolor.ui, Gadget = elrolor.ui.Gadget;

    function show(page) {
        elrolor.App.showPage(page);
    }

    function scanPage() {
        return new ui.ScanPage({ titleText: '@string/HomePageScanButton' });
    }

    function settingsPage(advanced) {
        return new ui.SettingsPage({ titleText: advanced ? '@string/SettingsAdvanced' : '@string/HomePageSettingsButton',
            showAdvancedSettings: advanced });
    }

    // The logo at the top is also where a long press opens the developer menu.
    function homePage() {
        return new ui.GadgetPage({
            gradientTopColor: '@color/home_gradient_top',
            gradientBottomColor: '@color/home_gradient_bottom',
            curveColor: '@color/home_circles_stroke',
            belowBottomCircleColor: '@color/bottom_circle_fill',
            gadgets: [
                new Gadget.Image({ image: '@drawable/logo_elrolor',
                    position: [{ type: 'parent', ratio: 0.5, at: 'center' }, { type: 'parent', ratio: 0 }] }),
                new Gadget.StatusImage({ position: 'bottom.center' }),
                new Gadget.TextAndImageButton({ position: 'curve', image: '@drawable/scan_button',
                    text: '@string/HomePageScanButton',
                    click: function () { show(scanPage()); } }),
                new Gadget.TextAndImageButton({ position: 'curve', image: '@drawable/read_write_button',
                    text: '@string/HomePageReadWriteButton',
                    click: function () { show(new ui.ReadWritePage({ titleText: '@string/HomePageReadWriteButton' })); } }),
                new Gadget.TextAndImageButton({ position: 'curve', image: '@drawable/barcode_button',
                    text: '@string/HomePageBarcodeButton', visibility: 'hasBarcode',
                    click: function () { show(new ui.BarcodePage({ titleText: '@string/HomePageBarcodeButton' })); } }),
                new Gadget.TextAndImageButton({ position: 'bottom.right', image: '@drawable/settings_button',
                    text: '@string/HomePageSettingsButton',
                    click: function () { show(settingsPage(false)); },
                    longClick: function () { show(settingsPage(true)); } }),
                new Gadget.UhfHfSegmentedControl({ position: 'bottom.left' })
            ]
        });
    }

    return new elrolor.Application(homePage, scanPage);
})();
