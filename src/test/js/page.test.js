// The page as the app runs it: index.html in a window, a fake TrendlineNative that records what it
// gets, bridge.js evaluated as MainActivity injects it, the forms used as a person would.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const { JSDOM } = require('jsdom');

const assets = path.join(__dirname, '../../main/assets');
const html = fs.readFileSync(path.join(assets, 'index.html'), 'utf8');
const bridgeJs = fs.readFileSync(path.join(assets, 'bridge.js'), 'utf8');

function dayKey(n) {
  const now = new Date();
  const d = new Date(now.getFullYear(), now.getMonth(), now.getDate() + n);
  return d.getFullYear() + '-' + String(d.getMonth() + 1).padStart(2, '0') + '-' + String(d.getDate()).padStart(2, '0');
}

function openPage(storedDays) {
  const dom = new JSDOM(html, {
    url: 'http://localhost/',
    runScripts: 'dangerously',
    beforeParse(w) { if (storedDays) w.localStorage.setItem('days', JSON.stringify(storedDays)); }
  });
  const w = dom.window;
  const sent = [];
  w.TrendlineNative = { saveSummary: (json) => sent.push(JSON.parse(json)) };
  w.eval(bridgeJs);
  const submit = (formId, fields) => {
    for (const [id, value] of Object.entries(fields)) {
      const input = w.document.getElementById(id);
      if (input.type === 'checkbox') input.checked = value; else input.value = value;
    }
    w.document.getElementById(formId).requestSubmit();
  };
  return { w, sent, submit, last: () => sent[sent.length - 1] };
}

test('the morning check-in logs today\'s weight', async () => {
  const page = openPage();
  assert.strictEqual(page.sent.length, 1, 'bridge.js sends the summary once when injected');
  const shown = new Promise((resolve) => page.w.addEventListener('hashchange', resolve));
  page.w.openMorning();
  await shown;
  assert.strictEqual(page.w.document.getElementById('morning').hidden, false);

  page.submit('morning-form', { weight: '180.4' });
  const s = page.last();
  assert.strictEqual(page.sent.length, 2);
  assert.strictEqual(s.weightLb, 180.4);
  assert.strictEqual(s.morningDone, true);
  assert.strictEqual(s.eveningDone, false);
  assert.strictEqual(s.todayKey, dayKey(0));
  assert.strictEqual(s.firstDay, dayKey(0));
  assert.strictEqual(s.weightSeries.length, 14);
  assert.deepStrictEqual(s.weightSeries[0], { d: dayKey(-13) });
  assert.strictEqual(s.weightSeries[13].d, dayKey(0));
  assert.ok(Math.abs(s.weightSeries[13].kg * 2.20462 - 180.4) < 1e-9);
  assert.match(s.todayStatus, /Weight logged/);
});

test('the evening check-in logs calories and closes the day', () => {
  const page = openPage();
  page.submit('evening-form', { calories: '2350' });
  const s = page.last();
  assert.strictEqual(s.eatenCal, 2350);
  assert.strictEqual(s.maxCal, 2000);
  assert.strictEqual(s.caloriesLeft, -350);
  assert.strictEqual(s.eveningDone, true);
  assert.strictEqual(s.streak, 1);
  assert.strictEqual(s.bestStreak, 1);
  assert.strictEqual(s.weightLb, 0);
});

test('settings reach the summary', () => {
  const page = openPage();
  assert.strictEqual(page.last().alarmAm, '06:00');
  assert.strictEqual(page.last().alarmPm, '21:00');
  assert.strictEqual(page.last().remindersEnabled, true);
  page.submit('settings-form', { 'max-cal': '1800', 'alarm-am': '07:15', 'alarm-pm': '20:30', reminders: false });
  const s = page.last();
  assert.strictEqual(s.maxCal, 1800);
  assert.strictEqual(s.caloriesLeft, 1800);
  assert.strictEqual(s.alarmAm, '07:15');
  assert.strictEqual(s.alarmPm, '20:30');
  assert.strictEqual(s.remindersEnabled, false);
});

test('the streak breaks on a missed day; the best streak stays', () => {
  const days = {};
  for (const n of [-7, -6, -5, -2, -1]) days[dayKey(n)] = { cal: 1900 };
  days[dayKey(-3)] = { lb: 181 };
  const page = openPage(days);
  assert.strictEqual(page.last().streak, 2, 'ends yesterday while today is open');
  assert.strictEqual(page.last().bestStreak, 3);
  assert.strictEqual(page.last().firstDay, dayKey(-7));
  page.submit('evening-form', { calories: '1700' });
  assert.strictEqual(page.last().streak, 3);
  assert.strictEqual(page.last().bestStreak, 3);
});

test('an empty or non-numeric field saves nothing and says so', () => {
  const page = openPage();
  for (const value of ['', 'abc']) {
    page.submit('morning-form', { weight: value });
    page.submit('evening-form', { calories: value });
  }
  assert.strictEqual(page.sent.length, 1);
  assert.strictEqual(page.w.localStorage.getItem('days'), null);
  assert.match(page.w.document.querySelector('#morning .msg').textContent, /enter a number/);
  assert.match(page.w.document.querySelector('#evening .msg').textContent, /enter a number/);
});
