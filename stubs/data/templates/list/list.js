// List template of the demo issues: the app calls ZG.ListTemplate.loadData/loadImage/appendCss.
var ZG = { ListTemplate: {
    loadData: function (entries, content, templateData, platform, extra) {
        var list = typeof entries === 'string' ? JSON.parse(entries) : entries, ul = document.getElementById('list');
        document.getElementById('header').textContent = templateData || '';
        ul.innerHTML = '';
        for (var i = 0; i < list.length; i++) {
            var e = list[i], li = document.createElement('li');
            li.innerHTML = '<img id="img-' + e.Id + '"/><div>' + (e.Title || '') + '</div><div class="teaser">' + (e.Teaser || '') + '</div>';
            li.onclick = (function (id) { return function () { location.href = 'implerearticleslistarticle:' + id; }; })(e.Id);
            ul.appendChild(li);
            if (e.ImageUrl) location.href = 'implerearticleslistimage:' + e.ImageUrl + '?width=160&height=107&cssClass=thumb&id=img-' + e.Id;
        }
    },
    loadImage: function (id, fileUri) { var img = document.getElementById(id); if (img) img.src = fileUri; },
    appendCss: function (uri) { var l = document.createElement('link'); l.rel = 'stylesheet'; l.href = uri; document.head.appendChild(l); }
} };
