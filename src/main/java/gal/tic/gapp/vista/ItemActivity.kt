/*
 * Shows the details of one inventory item. onCreate reads the item's type, name, endpoint, id,
 * icon, user and config from the launching intent, fills the header, and starts an ApiRequestTask
 * on the thread pool with this activity as its callback. When the task reports back, onResult
 * parses the returned JSON and lets addField copy a fixed set of keys into a list of Item.Details,
 * in call order, which it hands to ItemDetailAdapter. On failure it shows the error text and
 * closes.
 */
package gal.tic.gapp.vista

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.ItemDetailAdapter
import app.callback.ApiCallback
import app.cyravia.parse.TicketParser
import app.cyravia.tasks.ApiRequestTask
import app.gapp.AppUtils
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import gal.tic.gapp.customItems.BaseActivity
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiApiError
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.elementos.Item
import gal.tic.gapp.selfservice.R
import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.DateTimeParseException
import org.threeten.bp.format.FormatStyle
import java.util.Locale

class ItemActivity : BaseActivity(), ApiCallback
{
    lateinit var userGapp: GlpiUser
    lateinit var configGapp: ConfigGapp
    lateinit var type: String
    lateinit var name: String
    lateinit var link: String  /* Endpoint de la API */
    var id: Int = 0
    var icon: Int = 0
    private val item_icon: ImageView by lazy { findViewById(R.id.item_icon) }
    private val item_title: TextView by lazy { findViewById(R.id.item_title) }
    private val item_subtitle: TextView by lazy { findViewById(R.id.item_subtitle) }
    private val item_recycler_view: RecyclerView by lazy { findViewById(R.id.item_recycler_view) }

    /* Función para añadir un campo del JSON a la lista de detalles */
    private fun addField(internalName: String, name: String, type: Int, json: JsonObject, array: ArrayList<Item.Details>, date: Boolean = false)
    {
        // A key that is absent gives null and adds nothing; a JSON null adds no row but is still
        // removed from json below.
        val element = json[internalName];
        if (element != null) {
            if (element !is JsonNull) {
                // "0" and "" count as empty, so no row is added, and the early return also leaves
                // the key in json; for example, manufacturers_id "0" gives no manufacturer row.
                if (element.asString == "0" || element.asString == "") return
                array.add(Item.Details(internalName, name, if (!date) element.asString else
                    try {
                        // Date fields first try a full date-time with TicketParser.fullFormatter,
                        // shown as a long date with a short time in the device locale and time
                        // zone.
                        ZonedDateTime.parse(element.asString, TicketParser.fullFormatter)
                            .format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.LONG, FormatStyle.SHORT)
                                .withLocale(Locale.getDefault()).withZone(ZoneId.systemDefault()));
                    } catch (pe: DateTimeParseException) {
                        // If that parse fails, the value is read as a plain date and shown as a
                        // long date; a failure here is not caught and propagates out of onResult.
                        LocalDate.parse(element.asString, TicketParser.isoDateFormatter)
                            .format(DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG)
                                .withLocale(Locale.getDefault()).withZone(ZoneId.systemDefault()));
                    },
                    type));
            }
            // Removing each consumed key leaves in json only the entries that no addField call has
            // taken.
            json.remove(internalName);
        }
    }

    @SuppressLint("SetTextI18n")
    public override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item);

        /* Toolbar personalizada */
        setSupportActionBar(findViewById<Toolbar>(R.id.item_toolbar));

        // Every string and parcelable extra is forced with !!, so launching without one throws
        // here; id and icon fall back to 0 instead.
        type = intent.getStringExtra("type")!!;
        name = intent.getStringExtra("name")!!;
        link = intent.getStringExtra("link")!!;
        id = intent.getIntExtra("id", 0);
        icon = intent.getIntExtra("icon", 0);
        userGapp = intent.getParcelableExtra("USER")!!;
        configGapp = intent.getParcelableExtra("CONFIG")!!;

        /* Mostrar el icono que le corresponda */
        item_icon.setImageDrawable(ContextCompat.getDrawable(this, icon));
        item_icon.setBackgroundColor(Color.parseColor("#90FFFFFF"));

        /* Cabecera */
        item_title.text = name;
        // For type "Computer" and id 12, the subtitle reads "Computer #12".
        item_subtitle.text = "$type #$id";

        supportActionBar?.setDisplayHomeAsUpEnabled(true)  /* "Botón atrás" */

        /* Cargar los datos del item desde la API */
        ApiRequestTask(link, this, 0, userGapp, configGapp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    override fun onResult(code: Int, result: Boolean, error: GlpiApiError, obj: Any?)
    {
        if (result) {
            val itemArray = ArrayList<Item.Details>()
            // The response text comes from error.getHeaderOrDefault("{}") and must be a JSON
            // object; with the "{}" default, no field is found and the list stays empty. The local
            // obj shadows the parameter of the same name.
            val obj = JsonParser.parseString(error.getHeaderOrDefault("{}")).asJsonObject

            // The order of these calls sets the order of the rows, and the third argument is
            // passed unchanged into each Item.Details.
            addField("name", getString(R.string.glpi_original_name), 1, obj, itemArray)
            addField("computertypes_id", getString(R.string.glpi_original_type), 2, obj, itemArray)
            addField("softwarecategories_id", getString(R.string.glpi_original_category), 2, obj, itemArray)
            // The label reads publisher for Software items and manufacturer for any other type.
            addField("manufacturers_id", getString(if (type == "Software") R.string.glpi_original_publisher else R.string.glpi_original_manufacturer), 4, obj, itemArray)
            addField("computermodels_id", getString(R.string.glpi_original_model), 5, obj, itemArray)
            addField("serial", getString(R.string.glpi_original_serial_number), 3, obj, itemArray)
            addField("otherserial", getString(R.string.glpi_original_inventory_number), 7, obj, itemArray)
            addField("locations_id", getString(R.string.glpi_original_location), 6, obj, itemArray)
            addField("date_creation", getString(R.string.glpi_original_creation_date), 8, obj, itemArray, true)
            addField("date_mod", getString(R.string.glpi_original_last_update), 9, obj, itemArray, true)
            addField("comment", getString(R.string.glpi_original_comments), 10, obj, itemArray)

            item_recycler_view.setHasFixedSize(true)
            item_recycler_view.layoutManager = LinearLayoutManager(this)
            // The adapter also receives the icon and type taken from the intent.
            item_recycler_view.adapter = ItemDetailAdapter(itemArray, icon, type, this)
        } else {
            // On failure, the toast shows the error message and finish() closes the screen, since
            // there is nothing to display.
            AppUtils.showToast(this, error.errorMessage)
            finish()
        }
    }
}
