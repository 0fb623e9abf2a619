// List template of the demo issues: the app calls ZG.ListTemplate.loadData/loadImage/appendCss.
var ZG = { ListTemplate: {
    loadData: function (entries, content, templateData, platform, extra) {
        var list = typeof entries === 'string' ? JSON.parse(entries) : entries, ul = document.getElementById('list');
        document.getElementById('header').textContent = templateData || '';
        ul.innerHTML = '';
        for (var i = 0; i < list.length; i++) {
            var e = list[i], li = document.createElement('li');
            li.innerHTML = '<img id="img-' + i + '"/><div>' + (e.title || '') + '</div><div class="teaser">' + (e.summary || '') + '</div>';
            li.onclick = (function (link) { return function () { location.href = 'implerearticleslistarticle:' + link; }; })(e.link);
            ul.appendChild(li);
            if (e.image && e.image.src) location.href = 'implerearticleslistimage:' + e.image.src + '?width=160&height=107&cssClass=thumb&id=img-' + i;
        }
    },
    loadImage: function (id, fileUri) { var img = document.getElementById(id); if (img) img.src = fileUri; },
    appendCss: function (uri) { var l = document.createElement('link'); l.rel = 'stylesheet'; l.href = uri; document.head.appendChild(l); }
} };
