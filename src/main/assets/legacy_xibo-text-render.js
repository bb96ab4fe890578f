/*
 * Text render plugin for text and ticker widgets.
 * Scales the content from the layout size to the widget size, optionally fits the text, and
 * starts the effect named by direction: left/right/up/down scroll with jquery.marquee, any other
 * value except "none" cycles through the items with jquery.cycle.
 */
(function ($) {
  "use strict";

  $.fn.xiboRender = function (options) {
    var o = $.extend({
      type: "text",
      direction: "none",
      duration: 10,
      durationIsPerItem: false,
      numItems: 0,
      width: 0,
      height: 0,
      originalWidth: 0,
      originalHeight: 0,
      scrollSpeed: 1,
      fitText: false,
      scaleText: true,
      scaleFactor: 1
    }, options);

    return this.each(function () {
      var $el = $(this);
      var items = $el.children();

      if (o.scaleText && o.scaleFactor > 0 && o.scaleFactor !== 1) {
        var scale = "scale(" + o.scaleFactor + ")";
        $el.css({
          "width": (o.width / o.scaleFactor) + "px",
          "height": (o.height / o.scaleFactor) + "px",
          "transform": scale,
          "transform-origin": "0 0",
          "-webkit-transform": scale,
          "-webkit-transform-origin": "0 0"
        });
      } else {
        $el.css({ "width": o.width + "px", "height": o.height + "px" });
      }

      if (o.fitText && $.fn.fitText) {
        $el.fitText();
      }

      if (o.direction === "left" || o.direction === "right" || o.direction === "up" || o.direction === "down") {
        if ($.fn.marquee) {
          $el.marquee({
            direction: o.direction,
            speed: 40 * Math.max(1, o.scrollSpeed),
            duplicated: true,
            startVisible: true,
            pauseOnHover: false
          });
        }
      } else if (o.direction !== "none" && items.length > 1 && $.fn.cycle) {
        var seconds = o.durationIsPerItem ? o.duration : o.duration / items.length;
        $el.cycle({
          fx: o.direction,
          timeout: Math.max(1, seconds) * 1000,
          slideResize: false
        });
      }
    });
  };
})(jQuery);
