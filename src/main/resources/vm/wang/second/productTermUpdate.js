$!dataFillSm
/* The product term form: the end date, the tax and per currency "<CURCODE>_<field>" values; a new term goes to insertProTerm.ajax, an existing one through singleVerifyProTerm.ajax (save and verify). */
(function () {
	var title = "#jesq($title)", dataKey = "#jesq($dataKey)";
	var readOnly = #if($readOnly)true#{else}false#end, hidden = #if($hidden)true#{else}false#end;
	var term = #jesMap($productTerm);
	var rateMap = #jesMap($rateMap);
	var currList = #jesList($currList);
	var fields = [
		{ name: 'PCODE', label: '产品代码', value: dataKey, readOnly: true },
		{ name: 'ENDDATE', label: '终止日期', value: term.ENDDATE, readOnly: readOnly },
		{ name: 'NCUSINCOMETAX', label: 'NCUSINCOMETAX', value: term.NCUSINCOMETAX, readOnly: readOnly }
	];
	var labels = { NINCOME: '收益', NINCOMERMB: '收益折人民币', NCUSINCOME: '客户收益', NCUSINCOMERMB: '客户收益折人民币' };
	var currs = [];
	for (var i = 0; i < currList.length; i++) {
		var c = currList[i].key || currList[i].DICT_KEY, name = currList[i].value || currList[i].DICT_VALUE || c;
		if (!c) continue;
		currs.push(c);
		fields.push({ name: c + '_CURCODE', label: '币种', value: c, readOnly: true });
		for (var f in labels) fields.push({ name: c + '_' + f, label: name + ' ' + labels[f], value: term[c + '_' + f], readOnly: readOnly });
	}
	var box = jes.el('fieldset', null, null, document.getElementById('app'));
	jes.el('legend', null, title, box);
	var form = jes.form(box, fields);
	form.onsubmit = function () { return false; };
	form.inputs.ENDDATE.placeholder = 'YYYY-MM-DD';
	for (var n in form.inputs) (function (name) {
		var field = name;
		for (var i = 0; i < currs.length; i++) if (name.indexOf(currs[i] + '_') === 0) field = name.substring(currs[i].length + 1);
		jes.button('?', function () { dataFillSm('WANG_PROTERM', field); }, form.inputs[name].parentNode);
	})(n);
	/* the amounts in RMB follow from the currency's rate in rateMap */
	for (var i = 0; i < currs.length; i++) (function (c) {
		var rate = parseFloat(rateMap[c]);
		var pairs = [['NINCOME', 'NINCOMERMB'], ['NCUSINCOME', 'NCUSINCOMERMB']];
		for (var j = 0; j < pairs.length; j++) (function (from, to) {
			from.onchange = function () {
				var v = parseFloat(from.value);
				if (!isNaN(v) && !isNaN(rate)) to.value = Math.round(v * rate * 100) / 100;
			};
		})(form.inputs[c + '_' + pairs[j][0]], form.inputs[c + '_' + pairs[j][1]]);
	})(currs[i]);
	if (!hidden) jes.button('保存', function () {
		jes.post(term.ENDDATE ? 'singleVerifyProTerm.ajax?f=WANG.0102' : 'insertProTerm.ajax?f=WANG.0102', form.values(), function (r) {
			alert(r && r.msg ? r.msg : r);
			if (r && r.success) term.ENDDATE = form.values().ENDDATE;
			if (typeof reload === 'function') reload();
		});
	}, box);
	jes.button('关闭', function () { box.parentNode.removeChild(box); }, box);
})();
